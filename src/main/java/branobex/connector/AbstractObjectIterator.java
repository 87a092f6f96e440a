package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * The base of the iterators a connector returns: it holds the schema of the objects built.
 */
public abstract class AbstractObjectIterator<T> implements CloseableIterator<T> {

    protected Schema _schema;

    public AbstractObjectIterator(Schema schema) {
        _schema = schema;
    }

    public Schema getSchema() {
        return _schema;
    }
}
