package oracle.dbtools.raptor.query;

import oracle.dbtools.common.utils.MetaResource;

/**
 * The queries of an XML query file, kept as the resource that holds them.
 */
public class QueryXMLSupport {

    private final MetaResource resource;

    private QueryXMLSupport(MetaResource resource) {
        this.resource = resource;
    }

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        return new QueryXMLSupport(resource);
    }
}
