package kd.bos.form.events;

/** Stand-in for the platform's event before a form operation: its source is the FormOperate. */
public class BeforeDoOperationEventArgs {
    private final Object source;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
