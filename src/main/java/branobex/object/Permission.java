package branobex.object;

/**
 * Rights held directly on a target of the native system.
 */
public class Permission {

    private String _target;

    private String _rights;

    public String getTarget() {
        return _target;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public String getRights() {
        return _rights;
    }

    public void setRights(String rights) {
        _rights = rights;
    }
}
