package standin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's form views: a view has its show parameter, its model, its controls
 * and the plug-ins bound to its form id, as form metadata binds them. It fires the events the
 * platform fires: registerListener on open, afterCreateNewData on a new form, item clicks,
 * beforeDoOperation and afterDoOperation around an operation ("refresh" reloads the bill), and
 * the close callback when a shown view closes.
 */
public class View {
    private static final Map<String, Set<Class<? extends AbstractFormPlugin>>> BINDINGS = new HashMap<>();

    private final FormShowParameter formShowParameter;
    private final Model model;
    private final Map<String, Object> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private View shownView;
    private Object returnData;

    private View(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        this.model = new Model(dataEntity);
        for (Class<? extends AbstractFormPlugin> pluginClass : BINDINGS.getOrDefault(formShowParameter.getFormId(), new LinkedHashSet<>())) {
            try {
                AbstractFormPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
    }

    /** Binds a plug-in to a form id, as the form's metadata does. */
    public static void bind(String formId, Class<? extends AbstractFormPlugin> pluginClass) {
        BINDINGS.computeIfAbsent(formId, key -> new LinkedHashSet<>()).add(pluginClass);
    }

    /** Opens the bill form of a stored bill. */
    public static View openBill(String formId, long billId) {
        return new View(parameter(formId), BusinessDataServiceHelper.loadSingle(billId, formId));
    }

    /** Opens the list of an entity, whose billlistap is a BillList. */
    public static View openList(String formId) {
        View view = new View(parameter(formId), null);
        view.controls.put("billlistap", new BillList());
        return view;
    }

    private static FormShowParameter parameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Model getModel() {
        return model;
    }

    public Object getControl(String key) {
        return controls.get(key);
    }

    /** The view this one showed last. */
    public View getShownView() {
        return shownView;
    }

    public void addItemClickListeners(AbstractFormPlugin plugin, String... toolbarKeys) {
        for (String toolbarKey : toolbarKeys) {
            itemClickListeners.computeIfAbsent(toolbarKey, key -> new ArrayList<>()).add(plugin);
        }
    }

    /** The user clicks an item of a toolbar. */
    public void clickItem(String toolbarKey, String operationKey) {
        for (AbstractFormPlugin plugin : itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>())) {
            plugin.itemClick(new ItemClickEvent(operationKey));
        }
    }

    /** Shows a new form: the custom parameters reach it as JSON text, read back parsed. */
    public void showForm(FormShowParameter parameter) {
        String text = JSON.toJSONStringWithDateFormat(parameter.getCustomParams(), "yyyy-MM-dd HH:mm:ss");
        parameter.setCustomParams(JSON.parseObject(text));
        shownView = new View(parameter, BusinessDataServiceHelper.newDynamicObject(parameter.getFormId()));
        for (AbstractFormPlugin plugin : shownView.plugins) {
            plugin.afterCreateNewData(new EventObject(shownView));
        }
    }

    public void invokeOperation(String operateKey) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(operateKey)));
        }
        if ("refresh".equals(operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            model.dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("id"), dataEntity.getEntityName());
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes this view and calls its close callback with the returned data, null when none. */
    public void close() {
        CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
        if (closeCallBack != null) {
            closeCallBack.getPlugin().closedCallBack(new ClosedCallBackEvent(closeCallBack.getActionId(), returnData));
        }
    }

    public void updateView() {
    }

    /** The data model of a view: the bill or the new object it shows. */
    public static class Model {
        private DynamicObject dataEntity;

        Model(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        public void updateCache() {
        }
    }
}
