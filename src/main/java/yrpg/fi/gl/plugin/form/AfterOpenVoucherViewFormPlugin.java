/*
 * When a new form is created, fills its data entity from the custom parameters passed by the
 * caller. Header values are copied field by field, and two dates are parsed from "yyyy-MM-dd"
 * strings. The "yrpg_entryentity" rows are rebuilt from the "entrys" list of maps, using one set
 * of fields when "yrpg_sys" is "SAP" and another set otherwise. objToList converts an untyped
 * value into a list of maps.
 */
package yrpg.fi.gl.plugin.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class AfterOpenVoucherViewFormPlugin extends AbstractFormPlugin implements Plugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Map<String,Object> params = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        DynamicObject bill = getModel().getDataEntity();
        bill.set("yrpg_sys",params.get("yrpg_sys"));
        bill.set("yrpg_type",params.get("yrpg_type"));
        bill.set("yrpg_hsorg",params.get("yrpg_hsorg"));
        bill.set("yrpg_company",params.get("yrpg_company"));
        try {
            // parse(String) reads only from the start of the text, so a value with a trailing time
            // part still gives the date. A malformed value is rethrown unchecked, which aborts
            // form creation. A missing parameter throws NullPointerException at toString.
            bill.set("yrpg_bizdate",sdf.parse(params.get("yrpg_bizdate").toString()));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        try {
            bill.set("yrpg_gzdate",sdf.parse(params.get("yrpg_gzdate").toString()));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        bill.set("yrpg_kjqj",params.get("yrpg_kjqj"));
        bill.set("yrpg_billno",params.get("yrpg_billno"));
        bill.set("yrpg_botbillno",params.get("yrpg_botbillno"));
        bill.set("yrpg_ttwb",params.get("yrpg_ttwb"));
        bill.set("yrpg_creator",params.get("yrpg_creator"));
        bill.set("yrpg_cz",params.get("yrpg_cz"));

        // The cast is unchecked. Each element is read as a map keyed by the same field names the
        // rows use.
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) params.get("entrys");
        // The comparison is exact and case-sensitive. Any other value, including null, takes the
        // second branch.
        if ("SAP".equals(params.get("yrpg_sys"))) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("yrpg_entryentity");
            // Clearing first means the rows exactly mirror "entrys" instead of adding to any
            // existing rows.
            entryentity.clear();
            for (Map<String, Object> entry:entrys) {
                DynamicObject entity = entryentity.addNew();
                // The SAP layout copies fourteen fields per row.
                entity.set("yrpg_kmfx",entry.get("yrpg_kmfx"));
                entity.set("yrpg_jzm",entry.get("yrpg_jzm"));
                entity.set("yrpg_tbzzbs",entry.get("yrpg_tbzzbs"));
                entity.set("yrpg_bb",entry.get("yrpg_bb"));
                entity.set("yrpg_hl",entry.get("yrpg_hl"));
                entity.set("yrpg_amount",entry.get("yrpg_amount"));
                entity.set("yrpg_bwbamount",entry.get("yrpg_bwbamount"));
                entity.set("yrpg_cbzx",entry.get("yrpg_cbzx"));
                entity.set("yrpg_nbdd",entry.get("yrpg_nbdd"));
                entity.set("yrpg_yydm",entry.get("yrpg_yydm"));
                entity.set("yrpg_sapkm",entry.get("yrpg_sapkm"));
                entity.set("yrpg_sapkmmc",entry.get("yrpg_sapkmmc"));
                entity.set("yrpg_fp",entry.get("yrpg_fp"));
                entity.set("yrpg_hwb",entry.get("yrpg_hwb"));
            }
        } else {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("yrpg_entryentity");
            entryentity.clear();
            for (Map<String, Object> entry:entrys) {
                DynamicObject entity = entryentity.addNew();
                // The other layout copies eleven fields. yrpg_hwb is the only field shared with
                // the SAP layout.
                entity.set("yrpg_hwb",entry.get("yrpg_hwb"));
                entity.set("yrpg_kmdm",entry.get("yrpg_kmdm"));
                entity.set("yrpg_kmmc",entry.get("yrpg_kmmc"));
                entity.set("yrpg_fyys",entry.get("yrpg_fyys"));
                entity.set("yrpg_bbjde",entry.get("yrpg_bbjde"));
                entity.set("yrpg_jf",entry.get("yrpg_jf"));
                entity.set("yrpg_df",entry.get("yrpg_df"));
                entity.set("yrpg_cblx",entry.get("yrpg_cblx"));
                entity.set("yrpg_cbdxlx",entry.get("yrpg_cbdxlx"));
                entity.set("yrpg_cbdx",entry.get("yrpg_cbdx"));
                entity.set("yrpg_zjdzm",entry.get("yrpg_zjdzm"));
            }
        }

    }

    /**
     * Only ArrayList instances are converted; null or any other type returns an empty list. Each
     * element goes through a runtime cast to Map, so a non-map element throws ClassCastException
     * here.
     */
    public static List<Map<String, Object>> objToList(Object obj) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (obj instanceof ArrayList<?>)
        {
            for (Object o : (List<?>) obj)
            {
                result.add((Map<String, Object>) o);
            }
            return result;
        }
        return result;
    }

}
