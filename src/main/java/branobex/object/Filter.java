package branobex.object;

/**
 * A filter on the objects a connector iterates. The connectors here take every object, so no
 * condition is held.
 */
public class Filter {
}
