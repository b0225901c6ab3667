package kd.bos.form.control.events;

/** Stand-in for the platform's toolbar item click. */
public class ItemClickEvent {
    private final String operationKey;

    public ItemClickEvent(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
