package oracle.dbtools.common.utils;

/**
 * A resource named by its path under a class loader.
 */
public class MetaResource {

    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }
}
