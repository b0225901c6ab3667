/*
 * Builds the data for a read-only preview of how a general-ledger voucher would look once pushed
 * to SAP or JDE, and opens it in a modal form. A toolbar click with operation key
 * "yrpg_voucherview" reads the current voucher id and calls getVoucherViewParams. That method
 * loads the voucher and checks every required header field, throwing a KDBizException on the first
 * gap. It then walks the entries and turns each one into a map for the target system, resolving
 * the external account code through the yrpg_voucherdatamap table and the entry's assist
 * dimensions. The resulting header values plus an "entrys" list become the custom parameters of
 * the preview form, and DateToJuLian is a standalone date helper.
 */
package yrpg.fi.gl.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 凭证预览
 */
public class AfterClickVoucherViewFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Registers this plugin for item clicks on the "tbsave" toolbar; itemClick then reacts only
     * when the clicked item's operation key is "yrpg_voucherview", so other items on that toolbar
     * fall through untouched.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbsave");
    }

    /**
     * Opens the preview form as a modal dialog whose custom parameters come entirely from
     * getVoucherViewParams; any KDBizException thrown while building them propagates before
     * showForm is reached, so no half-filled preview is ever opened.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("yrpg_voucherview".equals(evt.getOperationKey())) {
            FormShowParameter showForm = new FormShowParameter();
            showForm.setFormId("yrpg_voucherview");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            // Uses the id of the voucher currently shown in the model; getVoucherViewParams
            // reloads the voucher by this id rather than reading the form's in-memory values.
            long billId = this.getModel().getDataEntity().getLong("id");
            Map<String, Object> params = getVoucherViewParams(billId);
            showForm.setCustomParams(params);
            this.getView().showForm(showForm);
        }
    }

    /**
     * Returns a flat map of header values keyed by the preview form's field names, plus "entrys",
     * a list with one map per voucher entry. Validation is fail-fast: each missing header field,
     * entry currency, posting code or mapping row throws a KDBizException whose message names the
     * voucher number (and entry seq where relevant). The org's yrpg_credocksys selects the target,
     * "1" for SAP and "2" for JDE; any other value is rejected before any entry is processed.
     */
    public Map<String, Object> getVoucherViewParams(long billId){
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,"gl_voucher");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Map<String, Object> params = new HashMap<>();
        String billno = bill.getString("billno");
        String billstatus = bill.getString("billstatus");

        // The accounting organisation supplies both the target-system code and the company number;
        // companynum is reused later to filter JDE mapping rows by company.
        DynamicObject org = bill.getDynamicObject("org");
        if(org == null){
            throw new KDBizException("凭证" + billno + "核算组织未填写");
        }
        String credocksys = org.getString("yrpg_credocksys");
        if(credocksys == null || "".equals(credocksys)){
            throw new KDBizException("凭证" + billno + "核算组织推送系统编码未填写");
        }
        String companynum = org.getString("yrpg_companynum");
        if(companynum == null || "".equals(companynum)){
            throw new KDBizException("凭证" + billno + "核算组织核算编码未填写");
        }
        String fyco = 0 + companynum;
        String fyky = "YES";

        // The business document number, not the voucher's own billno, is what the preview shows as
        // the bill number (yrpg_billno).
        String frontdocno = bill.getString("yrpg_frontdocno");
        if(frontdocno == null || "".equals(frontdocno)){
            throw new KDBizException("凭证" + billno + "业务单据号未填写");
        }
        //是否红字凭证，红字凭证后面加X
        Boolean isreverse = bill.getBoolean("isreverse");
        String description = bill.getString("description");
        // The submitter is required because its name is shown as the preview's creator.
        DynamicObject makebilluser = bill.getDynamicObject("submitter");
        if(makebilluser == null){
            throw new KDBizException("凭证" + billno + "提交人未填写");
        }
        String submitterno = makebilluser.getString("number");
        String currencyheadno = "RMB";
        Date bookeddate = bill.getDate("bookeddate");
        if(bookeddate == null){
            throw new KDBizException("凭证" + billno + "记账日期未填写");
        }
        Date auditDate = bill.getDate("bizdate");
        if(auditDate == null){
            throw new KDBizException("凭证" + billno + "业务日期未填写");
        }
        // The full period number goes to the preview as yrpg_kjqj; periodno keeps only the last
        // two characters, with "13" folded into "12", so a number ending in "13" yields "12" and
        // one ending in "05" stays "05".
        DynamicObject period = bill.getDynamicObject("period");
        String periodno = "";
        String periodview;
        if(period != null){
            periodno = period.getString("number");
            periodview = periodno;
            periodno = periodno.substring(periodno.length() - 2);
            if("13".equals(periodno)){
                periodno = "12";
            }

        }else{
            throw new KDBizException("凭证" + billno + "期间未填写");
        }
        // yrpg_longtext is the header text shown as yrpg_ttwb and must be non-empty.
        String longtext = bill.getString("yrpg_longtext");
        if(longtext == null || "".equals(longtext)){
            throw new KDBizException("凭证" + billno + "凭证抬头文本未填写");
        }
        String sourcebillno = "";
        long sourcebillid = 0L;
        // Both the source form type and the source bill id are mandatory; the type's number is
        // used as the entity name when the source bill is loaded below.
        DynamicObject sourcebilltype = bill.getDynamicObject("sourcebilltype");
        if(sourcebilltype == null){
            throw new KDBizException("凭证" + billno + "来源表单类型为空");
        }
        sourcebillid = bill.getLong("sourcebill");
        if(sourcebillid == 0L){
            throw new KDBizException("凭证" + billno + "来源表单id为空");
        }

        // Loads only the billno of the source bill, using the source form type's number as the
        // entity and the stored id as filter; the resulting number is shown as yrpg_botbillno.
        String sourcebilltypeno = sourcebilltype.getString("number");
        if(sourcebillid != 0L) {
            QFilter idFilter = new QFilter("id","=", sourcebillid);
            QFilter[] sourcebillfilters = new QFilter[]{idFilter};
            DynamicObject sourcebill = BusinessDataServiceHelper.loadSingle(sourcebilltypeno,"billno", sourcebillfilters);
            sourcebillno = sourcebill.getString("billno");
        }

        // The SAP voucher type is required only for SAP targets; for JDE it stays empty and is
        // still put into yrpg_type.
        String sapvouchertype = "";
        if("1".equals(credocksys)){
            sapvouchertype = bill.getString("yrpg_sapvouchertype");
            if(sapvouchertype == null || "".equals(sapvouchertype)){
                throw new KDBizException("凭证" + billno + "SAP凭证类型未填写");
            }
        }
        String maincfitemno = "";
        DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entries");
        // yrpg_sys is set from the same code that later chooses the per-entry branch, so the
        // header label and the entry layout always agree.
        if("1".equals( credocksys)){
            params.put("yrpg_sys", "SAP");
        }else if("2".equals( credocksys)){
            params.put("yrpg_sys", "JDE");
        }
        else{
            throw new KDBizException("凭证" + billno + "推送类型不为SAP/JDE,无法预览");
        }
        params.put("yrpg_type", sapvouchertype);
        // 核算组织
        params.put("yrpg_hsorg", companynum);
        //财务组织
        params.put("yrpg_company", companynum);
        //业务日期
        params.put("yrpg_bizdate", auditDate);
        //记账日期
        params.put("yrpg_gzdate", bookeddate);
        //会计期间
        params.put("yrpg_kjqj", periodview);
        params.put("yrpg_billno", frontdocno);
        params.put("yrpg_botbillno", sourcebillno);
        //头文本
        params.put("yrpg_ttwb", longtext);
        params.put("yrpg_creator", makebilluser.getString("name"));

        params.put("yrpg_cz", description);

        // Two passes over the entries follow: the first only collects a main cash-flow item
        // number, the second builds the entry maps.
        List<Map<String, Object>> entrys = new ArrayList<>();
        // 先遍历分录取主表项目编码
        for( DynamicObject entryentity : entryentitys) {
            // Each non-null maincfitem overwrites maincfitemno, so after the loop it holds the
            // number from the last entry that has one; the SAP branch uses it as a fallback for
            // account 1002 entries that lack their own item.
            DynamicObject maincfit = entryentity.getDynamicObject("maincfitem");
            if(maincfit != null) {
                maincfitemno = maincfit.getString("number");
            }
        }
        // Each entry is validated and mapped independently; a failure in any entry aborts the
        // whole preview.
        for( DynamicObject entryentity : entryentitys) {
            //凭证分录号
            int seq = entryentity.getInt("seq");
            //摘要
            String edescription = entryentity.getString("edescription");
            // A missing account leaves accountno empty, which then matches no mapping row and ends
            // in the "not in mapping table" exception.
            DynamicObject account = entryentity.getDynamicObject("account");
            String accountno = "";
            if(account!= null){
                accountno = account.getString("number");
            }
            String valueSource = "";
            //核算项值类型
            String valueType = "";
            String flexField = "";
            //币别
            DynamicObject currency = entryentity.getDynamicObject("currency");
            if(currency == null){
                throw new KDBizException("凭证" + billno + "分录" + seq + "币别未填写");
            }
            // assgrpid stays 0 when the entry has no assist group, which skips the gl_assist
            // lookup and leaves keys empty.
            long assgrpid = 0L;
            DynamicObject assgrp = entryentity.getDynamicObject("assgrp");
            if(assgrp != null ){
                assgrpid = assgrp.getLong("id");
            }
            // keys and assistjson default to empty so both branches can test keys.size() without
            // null checks.
            Set<String> keys = new HashSet<>();
            JSONObject assistjson = new JSONObject();
            if(assgrpid != 0L){
                QFilter assistidno = new QFilter("id", "=", assgrpid);
                QFilter[] assistfilters = new QFilter[]{assistidno};
                // The assist record's assvals field is a JSON object keyed by flex field name;
                // each value is either an id of a base-data record or a plain text value,
                // depending on the dimension type.
                DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals",assistfilters);
                String assistvalue = assist.getString("assvals");
                assistjson = JSONObject.parseObject(assistvalue);
                keys = assistjson.keySet();
            }

            // SAP layout: one map per entry with direction, posting code, rate, amounts, cost
            // center, internal order and the SAP account code and name.
            if("1".equals(credocksys)){
                Map<String, Object> entry = new HashMap<>();
                //本位币汇率
                BigDecimal localrate = entryentity.getBigDecimal("localrate");
                String sgl = entryentity.getString("yrpg_sgl");
                String postingcode = entryentity.getString("yrpg_postingcode");
                if(postingcode == null || "".equals(postingcode)){
                    throw new KDBizException("凭证" + billno + "分录" + seq + "过账码未填写");
                }
                String distribut = entryentity.getString("yrpg_distribut");
                //原币
                BigDecimal oriamount = new BigDecimal(0);
                // oriamount is the debit original amount when non-zero, otherwise the credit
                // amount negated, e.g. debit 0 and credit 50.00 give -50.00.
                BigDecimal debitori = entryentity.getBigDecimal("debitori");
                BigDecimal creditori = entryentity.getBigDecimal("creditori");
                if(debitori.compareTo(new BigDecimal(0)) != 0){
                    oriamount = debitori;
                }else{
                    oriamount = new BigDecimal(0).subtract(creditori);
                }
                // Unlike oriamount, local is not signed: it is the non-zero debit, otherwise the
                // credit, and the direction is carried separately in yrpg_kmfx.
                BigDecimal local = new BigDecimal(0);
                BigDecimal debitlocal = entryentity.getBigDecimal("debitlocal");
                BigDecimal creditlocal = entryentity.getBigDecimal("creditlocal");
                if(debitlocal.compareTo(new BigDecimal(0)) != 0){
                    local = debitlocal;
                }else{
                    local = creditlocal;
                }
                String currencyno = currency.getString("number");
                long unitid = 0L;
                String unitno = "";
                long customerid = 0L;
                String customerno = "";
                long supplierid = 0L;
                String supplierno = "";
                long taxid = 0L;
                String taxno = "";
                String dzmno = "";
                String innerno = "";
                String subjectNo = "";
                //根据科目从凭证数据映射表取对接系统的科目编码
                QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                QFilter systemno = new QFilter("yrpg_system","=","1");
                QFilter viewenableno = new QFilter("yrpg_viewenable","=","1");
                QFilter[] voucherdatamapfilters = new QFilter[]{systemno,subjectno,viewenableno};
                // Fetches every enabled SAP mapping row for this account; each row carries the
                // assist dimension type it depends on (value type, value source entity, flex
                // field), the dimension value (yrpg_asstacttypedetail) and the SAP account number
                // (yrpg_number1).
                DynamicObjectCollection voucherdatamaps = QueryServiceHelper.query("yrpg_voucherdatamap","yrpg_asstacttype.valuetype,yrpg_asstacttype.valuesource.number,yrpg_asstacttype.flexfield,yrpg_asstacttypedetail,yrpg_number1",voucherdatamapfilters);
                // acctmap maps a dimension value to a SAP account number, with key "0" reserved
                // for rows that have no dimension; a later row with the same key overwrites an
                // earlier one.
                Map<String, String> acctmap = new HashMap<>();
                if (voucherdatamaps.size() > 0) {
                    for (DynamicObject voucherdatamap : voucherdatamaps) {
                        //有核算维度时按维度明细存放，否则存入0
                        if(voucherdatamap.getString("yrpg_asstacttype.flexfield") != null && !"".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))){
                            // valueType, flexField and valueSource are overwritten by every
                            // dimension row, so the resolution below uses the dimension of the
                            // last such row returned.
                            valueType = voucherdatamap.getString("yrpg_asstacttype.valuetype");
                            flexField = voucherdatamap.getString("yrpg_asstacttype.flexfield");
                            valueSource = voucherdatamap.getString("yrpg_asstacttype.valuesource.number");
                            acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1"));
                        }else {
                            acctmap.put("0",voucherdatamap.getString("yrpg_number1"));
                        }
                    }

                    //有值的情况下才进行循环
                    if(keys.size()>0){
                        // Resolution order: if the entry's assist JSON contains the mapped flex
                        // field, its value is looked up in acctmap; when that fails or the field
                        // is absent, the "0" row is used; only when neither exists is an exception
                        // thrown.
                        if(keys.contains(flexField)){
                            String hsObjectno = "";
                            // 核算项为自定义基础资料类型”和“核算项为基础资料类型编码为必填
                            if("1".equals(valueType)||"2".equals(valueType)){
                                // For value types "1" and "2" the assist value is a record id,
                                // loaded from the valueSource entity to get its code; cost centers
                                // are matched on yrpg_scope_of_functions instead of their number.
                                long zid = assistjson.getLong(flexField);
                                if("bos_costcenter".equals(valueSource)){
                                    DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, valueSource, "yrpg_scope_of_functions");
                                    hsObjectno = hsObject.getString("yrpg_scope_of_functions");
                                }else{
                                    DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, valueSource, "number");
                                    hsObjectno = hsObject.getString("number");
                                }
                            }
                            // 核算项在文本
                            else{
                                hsObjectno = assistjson.getString(flexField);
                            }
                            //判断有值的情况下，是否能匹配上
                            if(acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))){
                                // Example: the assist value resolves to "A01" and acctmap holds
                                // {"A01"→"6001001", "0"→"6001999"}; "6001001" is taken here, while
                                // an unknown value such as "B02" would fall back to "6001999".
                                subjectNo = acctmap.get(hsObjectno);
                            }else{
                                //有值，但匹配不上，再匹配空取0
                                if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                }
                                subjectNo = acctmap.get("0");
                            }
                        }else{
                            //如果key里面不存在类型为自定义的值，那么使用空去取值
                            if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                                throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                            }
                            subjectNo = acctmap.get("0");
                        }
                    }else{
                        //获取value为空的科目
                        if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                            throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                        }
                        subjectNo = acctmap.get("0");
                    }
                }else{
                    // Reached when no enabled SAP mapping row exists for the account at all, as
                    // opposed to the exceptions above where rows exist but none fits the
                    // dimension.
                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为SAP，星瀚科目编码为" + accountno + "的核算维度信息");
                }

                // Picks the fixed assist fields this layout needs out of the JSON; the id fields
                // stay 0 when absent, which skips the matching loadSingle calls below.
                if(keys.size()>0) {
                    for (String key : keys) {
                        //成本中心
                        if ("f000011".equals(key)) {
                            unitid = assistjson.getLong(key);
                        }
                        //客户
                        if ("f0001".equals(key)) {
                            customerid = assistjson.getLong(key);
                        }
                        if ("f000013".equals(key)) {
                            supplierid = assistjson.getLong(key);
                        }
                        if ("f000018".equals(key)) {
                            taxid = assistjson.getLong(key);
                        }
                        if ("f000014".equals(key)) {
                            dzmno = assistjson.getString(key);
                        }
                        if ("f000012".equals(key)) {
                            innerno = assistjson.getString(key);
                        }
                    }
                }

                //客户
                if(customerid != 0){
                    // Each non-zero id is resolved to the record's number in bd_customer,
                    // bd_supplier, bd_taxrate or bos_costcenter.
                    DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerid, "bd_customer","number");
                    customerno = customer.getString("number");
                }
                if(supplierid != 0){
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierid, "bd_supplier","number");
                    supplierno = supplier.getString("number");
                }
                if(taxid != 0){
                    DynamicObject tax = BusinessDataServiceHelper.loadSingle(taxid, "bd_taxrate","number");
                    taxno = tax.getString("number");
                }
                //成本中心
                if(unitid != 0){
                    DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitid, "bos_costcenter","number");
                    unitno = unit.getString("number");
                }
                // xnegp is "X" only when the voucher is flagged as a reversal.
                String xnegp = "";
                if(isreverse){
                    xnegp = "X";
                }
                // Direction follows the local debit: any non-zero debit means 借, otherwise 贷, even
                // when both sides are zero.
                if(debitlocal.compareTo(new BigDecimal(0)) != 0){
                    entry.put("yrpg_kmfx", "借");
                }else{
                    entry.put("yrpg_kmfx", "贷");
                }
                entry.put("yrpg_jzm", postingcode);
                entry.put("yrpg_tbzzbs", sgl);
                entry.put("yrpg_bb", "人民币");
                // setScale without a rounding mode throws ArithmeticException if digits would be
                // dropped, so the amounts must have at most two decimals; the rate is rounded half
                // up to five.
                entry.put("yrpg_hl", localrate.setScale(5, RoundingMode.HALF_UP));
                entry.put("yrpg_amount", local.setScale(2));
                entry.put("yrpg_bwbamount", local.setScale(2));
                entry.put("yrpg_cbzx", unitno);
                entry.put("yrpg_nbdd", innerno);
                // Only entries on account 1002 get a cash-flow item code, preferring the entry's
                // own maincfitem and otherwise the number collected in the first pass.
                if("1002".equals(accountno)){
                    DynamicObject maincfit = entryentity.getDynamicObject("maincfitem");
                    entry.put("yrpg_yydm", maincfit != null ? maincfit.getString("number") : maincfitemno);
                }

                // The SAP account name is looked up separately by the resolved SAP account number;
                // no matching row leaves the name empty instead of failing.
                entry.put("yrpg_sapkm", subjectNo);
                QFilter subjectnosap = new QFilter("yrpg_number1", "=", subjectNo);
                QFilter systemnosap = new QFilter("yrpg_system","=","1");
                QFilter viewenablenosap = new QFilter("yrpg_viewenable","=","1");
                QFilter[] voucherdatamapfiltersaps = new QFilter[]{subjectnosap,systemnosap,viewenablenosap};
                DynamicObject voucherdatamap = QueryServiceHelper.queryOne("yrpg_voucherdatamap","yrpg_name1",voucherdatamapfiltersaps);
                String kmmc = "";
                if(voucherdatamap != null){
                    kmmc = voucherdatamap.getString("yrpg_name1");
                }
                entry.put("yrpg_sapkmmc", kmmc);
                entry.put("yrpg_fp", distribut);
                entry.put("yrpg_hwb", edescription);
                entrys.add(entry);
            }else if("2".equals(credocksys)){
                // JDE layout: one map per entry with account code, expense item, currency, debit
                // and credit, cost type fields, cost object (cost center) and a further assist
                // text value.
                Map<String, Object> entry = new HashMap<>();
                //根据科目从凭证数据映射表取对接系统的科目编码
                QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                QFilter systemno = new QFilter("yrpg_system","=","2");
                QFilter viewenableno = new QFilter("yrpg_viewenable","=","1");
                QFilter[] voucherdatamapfilters = new QFilter[]{systemno,subjectno,viewenableno};
                // Same mapping query as for SAP but for system "2", additionally reading the row's
                // company and its expense abbreviation yrpg_fyabr2.
                DynamicObjectCollection voucherdatamaps = QueryServiceHelper.query("yrpg_voucherdatamap","yrpg_asstacttype.valuetype,yrpg_asstacttype.valuesource.number,yrpg_asstacttype.flexfield,yrpg_asstacttypedetail,yrpg_company,yrpg_number1,yrpg_fyabr2",voucherdatamapfilters);
                // Here each acctmap value packs "account-expense", e.g. "6601-A1", or "6601-" when
                // yrpg_fyabr2 is empty; the parts are split apart on "-" when the account is
                // resolved.
                Map<String, String> acctmap = new HashMap<>();
                if(voucherdatamaps.size() > 0) {
                    for (DynamicObject voucherdatamap : voucherdatamaps) {
                        //取出对应的科目，再将value存入map
                        String yrpgcompany = voucherdatamap.getString("yrpg_company");
                        // The company is trimmed so that a value made only of spaces counts as
                        // blank in the company checks below.
                        yrpgcompany = yrpgcompany.trim();
                        String yrpg_fyabr2 = voucherdatamap.getString("yrpg_fyabr2");
                        if (yrpg_fyabr2 == null) {
                            yrpg_fyabr2 = "";
                        }
                        //有核算维度时按维度明细存放，否则存入0
                        if (voucherdatamap.getString("yrpg_asstacttype.flexfield") != null && !"".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))) {
                            valueType = voucherdatamap.getString("yrpg_asstacttype.valuetype");
                            flexField = voucherdatamap.getString("yrpg_asstacttype.flexfield");
                            valueSource = voucherdatamap.getString("yrpg_asstacttype.valuesource.number");
                            // A key is first created by a row whose company equals the voucher's
                            // company or is blank, and later overwritten only by an exact company
                            // match; so a company-specific row wins over a blank one in either
                            // order, and rows for other companies are ignored.
                            if (acctmap.containsKey(voucherdatamap.getString("yrpg_asstacttypedetail"))) {
                                //判断这条记录的公司是否和bill公司一致
                                if (companynum.equals(yrpgcompany)) {
                                    acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"), voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
                                }
                            } else {
                                //判断这条记录的公司是否和bill公司一致，如果是空，那么也添加进去，说明可以支持多公司的情况
                                if (companynum.equals(yrpgcompany) || "".equals(yrpgcompany)) {
                                    acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"), voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
                                }
                            }
                        } else {
                            // The no-dimension key "0" follows the same company rule as the
                            // dimension keys above.
                            if (acctmap.containsKey("0")) {
                                //判断这条记录的公司是否和bill公司一致
                                if (companynum.equals(yrpgcompany)) {
                                    acctmap.put("0", voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
                                }
                            } else {
                                //判断这条记录的公司是否和bill公司一致，如果是空，那么也添加进去，说明可以支持多公司的情况
                                if (companynum.equals(yrpgcompany) || "".equals(yrpgcompany)) {
                                    acctmap.put("0", voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
                                }
                            }
                        }
                    }
                    // Debit and credit are read here only after mapping rows are known to exist;
                    // the debit-or-negated-credit amount scaled by 100 gives, e.g., -1234 for a
                    // credit of 12.34.
                    BigDecimal debitlocal = entryentity.getBigDecimal("debitlocal");
                    BigDecimal creditlocal = entryentity.getBigDecimal("creditlocal");
                    BigDecimal amountCents = new BigDecimal(0);
                    if(debitlocal.compareTo(new BigDecimal(0)) != 0){
                        amountCents = debitlocal.multiply(new BigDecimal(100));
                    }else{
                        amountCents = new BigDecimal(0).subtract(creditlocal).multiply(new BigDecimal(100));
                    }
                    String currencyno = currency.getString("number");
                    long unitid = 0L;
                    String unitno = "";
                    long usid = 0L;
                    String userno = "";
                    String dzmno = "";
                    String subjectNo = "";
                    String expitem = "";

                    // Same resolution order as the SAP branch, except that every value type
                    // "1"/"2" is resolved by its number, with no cost-center special case.
                    if(keys.size()>0) {
                        if(keys.contains(flexField)){
                            String hsObjectno = "";
                            // 核算项为自定义基础资料类型”和“核算项为基础资料类型编码为必填
                            if("1".equals(valueType)||"2".equals(valueType)){
                                long zid = assistjson.getLong(flexField);
                                DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, valueSource, "number");
                                hsObjectno = hsObject.getString("number");
                            }
                            // 核算项在文本
                            else{
                                hsObjectno = assistjson.getString(flexField);
                            }
                            //判断有值的情况下，是否能匹配上
                            if(acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))){
                                // split("-") drops trailing empty strings, so "6601-" yields just
                                // ["6601"], length 1, and expitem stays empty; "6601-A1" gives
                                // subject "6601" and expitem "A1".
                                subjectNo = acctmap.get(hsObjectno).split("-")[0];
                                if(acctmap.get(hsObjectno).split("-").length > 1){
                                    expitem = acctmap.get(hsObjectno).split("-")[1];
                                }
                            }else{
                                //有值，但匹配不上，再匹配空取0
                                if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                }
                                subjectNo = acctmap.get("0").split("-")[0];
                                if(acctmap.get("0").split("-").length > 1){
                                    expitem = acctmap.get("0").split("-")[1];
                                }
                            }
                        }else{
                            //如果key里面不存在类型为自定义的值，那么使用空去取值
                            if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                                throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                            }
                            subjectNo = acctmap.get("0").split("-")[0];
                            if(acctmap.get("0").split("-").length > 1){
                                expitem = acctmap.get("0").split("-")[1];
                            }

                        }
                    }else{
                        //获取value为空的科目
                        if(acctmap.get("0") == null || "".equals(acctmap.get("0"))){
                            throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                        }
                        subjectNo = acctmap.get("0").split("-")[0];
                        if(acctmap.get("0").split("-").length > 1){
                            expitem = acctmap.get("0").split("-")[1];
                        }
                    }

                    // Collects the cost center and person ids and the f000014 text value from the
                    // assist JSON; ids stay 0 when absent.
                    if(keys.size()>0) {
                        for (String key : keys) {
                            //成本中心
                            if ("f000011".equals(key)) {
                                unitid = assistjson.getLong(key);
                            }
                            //人员
                            if ("f000006".equals(key)) {
                                usid = assistjson.getLong(key);
                            }
                            if ("f000014".equals(key)) {
                                dzmno = assistjson.getString(key);
                            }
                        }
                    }
                    //人员
                    if(usid != 0){
                        // Person and cost center ids are resolved to their numbers in bos_user and
                        // bos_costcenter; the cost center number becomes the cost object
                        // yrpg_cbdx.
                        DynamicObject user = BusinessDataServiceHelper.loadSingle(usid, "bos_user","number");
                        userno = user.getString("number");
                    }
                    //成本中心
                    if(unitid != 0){
                        DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitid, "bos_costcenter","number");
                        unitno = unit.getString("number");
                    }

                    entry.put("yrpg_hwb", edescription);
                    entry.put("yrpg_kmdm", subjectNo);

                    entry.put("yrpg_fyys", expitem);

                    // The JDE account name is looked up by resolved account number; for 6601 and
                    // 6602 the expense item is added to the filter because those accounts carry
                    // one name per expense item.
                    QFilter subjectnojde = new QFilter("yrpg_number1", "=", subjectNo);
                    if("6601".equals(subjectNo) || "6602".equals(subjectNo)){
                        subjectnojde.and(new QFilter("yrpg_fyabr2","=",expitem));
                    }
                    QFilter systemnojde = new QFilter("yrpg_system","=","2");
                    QFilter viewenablenojde = new QFilter("yrpg_viewenable","=","1");
                    QFilter[] voucherdatamapfilterjdes = new QFilter[]{subjectnojde,systemnojde,viewenablenojde};
                    // A missing name row leaves yrpg_kmmc empty rather than failing the preview.
                    DynamicObject voucherdatamap = QueryServiceHelper.queryOne("yrpg_voucherdatamap","yrpg_name1",voucherdatamapfilterjdes);
                    String kmmc = "";
                    if(voucherdatamap != null){
                        kmmc = voucherdatamap.getString("yrpg_name1");
                    }
                    entry.put("yrpg_kmmc", kmmc);
                    entry.put("yrpg_bbjde", currencyno);
                    // Debit and credit are passed through unscaled and unsigned, unlike the SAP
                    // layout which merges them into one amount.
                    entry.put("yrpg_jf", debitlocal);
                    entry.put("yrpg_df", creditlocal);
                    // Only the first four characters of the original account decide the cost type,
                    // so any sub-account of 6601 or 6602 such as "66010203" gets cost type B and
                    // object type F.
                    String accountnoStr = "";
                    if(accountno.length() > 4){
                        accountnoStr = accountno.substring(0, 4);
                    }else{
                        accountnoStr = accountno;
                    }
                    if("6601".equals(accountnoStr) || "6602".equals(accountnoStr)){
                        entry.put("yrpg_cblx", "B");
                        entry.put("yrpg_cbdxlx", "F");
                    }else{
                        entry.put("yrpg_cblx", "");
                        entry.put("yrpg_cbdxlx", "");
                    }
                    entry.put("yrpg_cbdx", unitno);
                    entry.put("yrpg_zjdzm", dzmno);
                    entrys.add(entry);
                }else{
                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为JDE，星瀚科目编码为" + accountno + "的核算维度信息");
                }

            }
        }
        // All entries are attached only after every one has been built, so the preview always
        // receives either the full list or nothing.
        params.put("entrys", entrys);
        return params;
    }


    /**
     * 日期转儒略日
     *
     * @param date 日期
     * @return 儒略日String
     */
    public static String DateToJuLian(Date date) {
        // Produces a six-digit string of year offset since 1900 followed by the zero-padded day of
        // the year: a date in 1999 on day 5 gives "99" + "005" = "99005", and one in 2001 on day
        // 45 gives "101045".
        StringBuilder yearFmt = new StringBuilder();
        StringBuilder dayFmt = new StringBuilder();

        // The "000" pattern pads the day of year to three digits, so day 7 becomes "007" and day
        // 365 stays "365".
        DecimalFormat df = new DecimalFormat("000");

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(date);
        int nowYear = nowCal.get(Calendar.YEAR);
        int nowDay = nowCal.get(Calendar.DAY_OF_YEAR);

        // The year part is not padded, so dates before 2000 give a two-digit year offset and a
        // five-character result.
        yearFmt.append(nowYear - 1900);
        dayFmt.append(df.format(nowDay));
        return yearFmt.append(dayFmt).toString();
    }
}
