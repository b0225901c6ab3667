package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's bill list control: the rows the user has selected. */
public class BillList {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
