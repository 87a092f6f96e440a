/*
 * Stand-in replacement for the web-services SDK's PagingConfig, which no registry serves: the
 * paging state of an endpoint, moved on by ExecutionMediator after each page.
 */
package connector.sdk.webservices.paging;

import java.util.List;

public class PagingConfig {

    private int pageInitialOffset;

    private int pageSize;

    private List<String> paginationSteps;

    /** The offset of the next page; null until the first page is asked for. */
    private Integer offset;

    private boolean terminate;

    public void setPageInitialOffset(int pageInitialOffset) {
        this.pageInitialOffset = pageInitialOffset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<String> getPaginationSteps() {
        return paginationSteps;
    }

    public void setPaginationSteps(List<String> paginationSteps) {
        this.paginationSteps = paginationSteps;
    }

    public int getOffset() {
        return (offset == null) ? pageInitialOffset : offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** True once the last page has been read. */
    public boolean isTerminate() {
        return terminate;
    }

    public void setTerminate(boolean terminate) {
        this.terminate = terminate;
    }
}
