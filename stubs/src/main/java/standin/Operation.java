/*
 * Runs the plug-ins in array order through each phase: every onPreparePropertys, one load of the
 * bills by id, then each before hook and each after hook.
 */
package standin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform running an operation with its plug-ins: onPreparePropertys, load the
 * bills by id, beforeExecuteOperationTransaction, afterExecuteOperationTransaction. A plug-in's
 * exception ends it and reaches the caller.
 */
public final class Operation {
    private Operation() {
    }

    public static void execute(String entityName, Long[] ids, AbstractOperationServicePlugIn... plugins) {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", prepare.getFieldKeys()),
                new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        }
    }
}
