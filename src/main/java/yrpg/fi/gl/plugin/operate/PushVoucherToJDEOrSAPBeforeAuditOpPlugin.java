/*
 * Checks each submitted general-ledger voucher before its operation transaction and pushes it to
 * one of two outside ledgers, chosen by the accounting organization's push-system code. Code 1
 * posts a JSON document over HTTP with Basic authentication; code 2 writes rows for the voucher's
 * entries into an intermediate table in an Oracle database over JDBC. A failed check writes a
 * reason onto the voucher, saves it and throws, which stops the whole operation. Each push records
 * its outcome in the voucher's yrpg_ssm, yrpg_reasonfs and yrpg_docvoucherno fields and logs the
 * exchange through saveApiLog. Once every voucher is handled, all are saved together,
 * updateTaskVoucherPushErrorReason writes a summary to the tasks of each source bill, and failures
 * of the code 1 push are raised as one combined error.
 */
package yrpg.fi.gl.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;
import kd.ssc.task.formplugin.util.VoucherUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import yrpg.fi.gl.plugin.operate.util.OtherSysDBConnUtil;

/**
 * Operation plugin in two stages: onPreparePropertys names the fields the platform loads for the
 * vouchers, and beforeExecuteOperationTransaction then checks and pushes those vouchers ahead of
 * the operation's own transaction.
 */
public class PushVoucherToJDEOrSAPBeforeAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    // 加载凭证推送所需的字段

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every header and entry field that beforeExecuteOperationTransaction reads is listed here
        // so the operation loads it. A new field read later needs its key added here as well.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("yrpg_frontdocno");
        e.getFieldKeys().add("isreverse");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("submitter");
        e.getFieldKeys().add("bookeddate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("yrpg_longtext");
        e.getFieldKeys().add("sourcebilltype");
        e.getFieldKeys().add("sourcebill");
        e.getFieldKeys().add("yrpg_sapvouchertype");
        e.getFieldKeys().add("yrpg_ssm");
        e.getFieldKeys().add("yrpg_docvoucherno");
        e.getFieldKeys().add("yrpg_reasonfs");
        // Entry keys carry the collection name entries as a prefix. seq is the entry number used
        // in error texts, in the SAP item POSNR and in the JDE row key billno-seq.
        e.getFieldKeys().add("entries.seq");
        e.getFieldKeys().add("entries.account");
        e.getFieldKeys().add("entries.currency");
        e.getFieldKeys().add("entries.assgrp");
        e.getFieldKeys().add("entries.yrpg_postingcode");
        e.getFieldKeys().add("entries.yrpg_sgl");
        e.getFieldKeys().add("entries.edescription");
        e.getFieldKeys().add("entries.yrpg_distribut");
        e.getFieldKeys().add("entries.debitori");
        e.getFieldKeys().add("entries.creditori");
        e.getFieldKeys().add("entries.debitlocal");
        e.getFieldKeys().add("entries.creditlocal");
        e.getFieldKeys().add("entries.maincfitem");
        e.getFieldKeys().add("entries.yrpg_sapaccount");
        e.getFieldKeys().add("entries.localrate");
    }

    /**
     * Works through the bills in order. For each bill it runs the checks that stop the operation,
     * then the push for the organization's target system. After the loop it does a single save,
     * the task writeback and the combined error.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // One yyyyMMdd formatter serves the SAP header dates BLDAT and BUDAT. SimpleDateFormat is
        // not thread-safe, so it stays local to this call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for(DynamicObject bill : bills){
            // billno names the voucher in every reason text and forms the first half of the JDE
            // entry key.
            String billno = bill.getString("billno");
            // yrpg_ssm is the push status. getSsmByKey labels 1 as pushed, 3 and 4 as ledger
            // voucher generated, and 2, 5 and 6 as failures. Status 1, 3 or 4 throws here without
            // saving a reason, so only failed or never-pushed vouchers go further.
            String ssm = bill.getString("yrpg_ssm");
            //判断是否生成SAP或JDE凭证
            if("3".equals(ssm) || "4".equals(ssm) || "1".equals(ssm)){
                throw new KDBizException("凭证" + billno + "已生成SAP或JDE凭证，无法再推送");
            }
            //单据状态要为已提交状态
            if(!"B".equals(bill.getString("billstatus"))){
                // From here on, each check stores its reason in yrpg_reasonfs and saves the bill
                // before throwing. The message therefore stays on the voucher even though the
                // exception ends the operation for the whole batch.
                bill.set("yrpg_reasonfs","凭证" + billno + "不是已提交状态，无法推送");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "不是已提交状态，无法推送");
            }
            //判断组织是否为空，需要根据组织判断是否推送JDE或是SAP
            DynamicObject org = bill.getDynamicObject("org");
            if(org == null){
                bill.set("yrpg_reasonfs","凭证" + billno + "核算组织未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "核算组织未填写");
            }
            // yrpg_credocksys picks the target: 1 sends to SAP over HTTP and 2 writes to the JDE
            // table. Any other non-empty value passes the header checks, but no entry check and no
            // push runs for it, and its status is left unchanged.
            String credocksys = org.getString("yrpg_credocksys"); // 对接推送系统
            if(credocksys == null || "".equals(credocksys)){
                bill.set("yrpg_reasonfs","凭证" + billno + "核算组织推送系统编码未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "核算组织推送系统编码未填写");
            }
            // companynum is sent as BUKRS to SAP and prefixes FYANI as companynum.account for JDE.
            // The JDE branches also use it to prefer company-specific mapping rows.
            String companynum = org.getString("yrpg_companynum"); // 公司代码
            if(companynum == null || "".equals(companynum)){
                bill.set("yrpg_reasonfs","凭证" + billno + "核算组织核算编码未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "核算组织核算编码未填写");
            }
            // This is string concatenation, not arithmetic: the int 0 is prefixed, so company code
            // 1000 gives FYCO 01000.
            String fyco = 0 + companynum;
            // A constant bound to FYKY on every JDE row.
            String fyky = "YES";
            // The business document number becomes FYDOCU and FYVINV. New JDE line numbers FYRC5
            // are counted per value of it, across all vouchers that share it.
            String frontdocno = bill.getString("yrpg_frontdocno");
            if(frontdocno == null || "".equals(frontdocno)){
                bill.set("yrpg_reasonfs","凭证" + billno + "业务单据号未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "业务单据号未填写");
            }
            // The Boolean is unboxed when SAP items are built, where true sets XNEGP to X on every
            // item.
            Boolean isreverse = bill.getBoolean("isreverse");
            String description = bill.getString("description");
            DynamicObject makebilluser = bill.getDynamicObject("submitter");
            // submitter is read without a null check, so a voucher must carry a submitter at this
            // point.
            String makebilluserno = makebilluser.getString("number");
            // Strips leading zeros for the SAP UNAME field: 000123 becomes 123, and a number made
            // only of zeros becomes empty.
            makebilluserno = makebilluserno.replaceFirst("^0*","");
            // The SAP header and every SAP item send this fixed WAERS value. The entry's own
            // currency number reaches only JDE, as FYCRCD.
            String currencyheadno = "RMB";
            Date bookeddate = bill.getDate("bookeddate");
            if(bookeddate == null){
                bill.set("yrpg_reasonfs","凭证" + billno + "记账日期未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "记账日期未填写");
            }
            // DateToJuLian turns the booking date into the JDE value bound to FYDGJ. bizdate is
            // needed only for the SAP BLDAT field, but it is required for both targets.
            String date = DateToJuLian(bookeddate);
            Date auditDate = bill.getDate("bizdate");
            if(auditDate == null){
                bill.set("yrpg_reasonfs","凭证" + billno + "业务日期未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "业务日期未填写");
            }
            //期间
            DynamicObject period = bill.getDynamicObject("period");
            // The period number must have at least two characters. Its last two become the SAP
            // MONAT, and 13 is folded into 12, so a number ending in 07 sends 07 and one ending in
            // 13 sends 12.
            String periodno = "";
            if(period != null){
                periodno = period.getString("number");
                periodno = periodno.substring(periodno.length() - 2);
                if("13".equals(periodno)){
                    periodno = "12";
                }
            }else{
                bill.set("yrpg_reasonfs","凭证" + billno + "期间未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "期间未填写");
            }
            // yrpg_longtext becomes the SAP header text BKTXT and the JDE column FYEXA.
            String longtext = bill.getString("yrpg_longtext");
            if(longtext == null || "".equals(longtext)){
                bill.set("yrpg_reasonfs","凭证" + billno + "凭证抬头文本未填写");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "凭证抬头文本未填写");
            }
            String sourcebillno = "";
            long sourcebillid = 0L;
            DynamicObject sourcebilltype = bill.getDynamicObject("sourcebilltype");
            if(sourcebilltype == null){
                bill.set("yrpg_reasonfs","凭证" + billno + "来源表单类型为空");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "来源表单类型为空");
            }
            // sourcebill holds the source record's id and sourcebilltype its form, and both are
            // required. The billno loaded from that record goes to JDE FYDL02.
            sourcebillid = bill.getLong("sourcebill");
            if(sourcebillid == 0){
                bill.set("yrpg_reasonfs","凭证" + billno + "来源表单id为空");
                SaveServiceHelper.update(bill);
                throw new KDBizException("凭证" + billno + "来源表单id为空");
            }
            String sourcebilltypeno = sourcebilltype.getString("number");
            if(sourcebillid != 0){
                QFilter idFilter = new QFilter("id", "=", sourcebillid);
                QFilter[] sourcebillfilters = {idFilter};
                // Only the billno column of the source record is loaded, selected by id from the
                // source form.
                DynamicObject sourcebill = BusinessDataServiceHelper
                        .loadSingle(sourcebilltypeno, "billno", sourcebillfilters);
                sourcebillno = sourcebill.getString("billno");
            }
            // sapvouchertype stays empty for JDE. For SAP it is required and sent as BLART.
            String sapvouchertype ="";
            //如果是推送SAP的话判断SAP凭证类型是否填写
            if("1".equals(credocksys)){
                sapvouchertype = bill.getString("yrpg_sapvouchertype");
                if(sapvouchertype == null || "".equals(sapvouchertype)){
                    bill.set("yrpg_reasonfs","凭证" + billno + "SAP凭证类型未填写");
                    SaveServiceHelper.update(bill);
                    throw new KDBizException("凭证" + billno + "SAP凭证类型未填写");
                }
            }
            //检查科目在凭证数据映射表中是否存在
            String maincfitemno = "";
            // maincfitemno keeps the number of the last entry that had a main cash-flow item; it
            // is not reset per entry. The SAP push sends it as RSTGR for a bank entry without one.
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entries");
            // The first pass over the entries only checks. It makes sure each entry's account and
            // assist values map to a target account in yrpg_voucherdatamap, so a failing entry
            // stops the operation before this bill's push starts.
            for(DynamicObject entryentity : entryentitys){
                DynamicObject maincfit = entryentity.getDynamicObject("maincfitem");
                if(maincfit != null){
                    maincfitemno = maincfit.getString("number");
                }
                int seq = entryentity.getInt("seq");
                // An entry without an account keeps accountno empty and is looked up in the
                // mapping table with an empty account number.
                DynamicObject account = entryentity.getDynamicObject("account");
                String accountno = "";
                if(account != null){
                    accountno = account.getString("number");
                }
                // zly, zlx and zdm are filled from the mapping rows below. They hold the form the
                // value comes from, the value type and the assist key (flexfield) by which the
                // account is mapped.
                String zly = "";
                String zlx = "";
                String zdm = "";
                DynamicObject currency = entryentity.getDynamicObject("currency");
                if(currency == null){
                    bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "币别未填写");
                    SaveServiceHelper.update(bill);
                    throw new KDBizException("凭证" + billno + "分录" + seq + "币别未填写");
                }
                // assgrp points at a gl_assist record whose assvals is a JSON object keyed by
                // assist dimension. Without an assgrp, keys stays empty and only the default
                // mapping key 0 can match.
                long assgrpid = 0L;
                DynamicObject assgrp = entryentity.getDynamicObject("assgrp");
                if(assgrp != null){
                    assgrpid = assgrp.getLong("id");
                }
                Set<String> keys = new HashSet<>();
                JSONObject assistjson = new JSONObject();
                if(assgrpid != 0){
                    QFilter assistidno = new QFilter("id", "=", assgrpid);
                    QFilter[] assistfilters = {assistidno};
                    // queryOne must find the gl_assist record, and its assvals must hold a JSON
                    // object; the object's keys are the dimensions this entry carries.
                    DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals", assistfilters);
                    String assistvalue = assist.getString("assvals");
                    assistjson = JSONObject.parseObject(assistvalue);
                    keys = assistjson.keySet(); // 账户维度的键值
                }
                if("1".equals(credocksys)){
                    // SAP requires a posting code on every entry; it is sent later as BSCHL.
                    String postingcode = entryentity.getString("yrpg_postingcode");
                    if(postingcode == null || "".equals(postingcode) ){
                        bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "过账码未填写");
                        SaveServiceHelper.update(bill);
                        throw new KDBizException("凭证" + billno + "分录" + seq + "过账码未填写");
                    }
                    // An entry with its own SAP account skips the mapping check. The push then
                    // sends that account as HKONT instead of a mapped one.
                    String sapaccount = entryentity.getString("yrpg_sapaccount");
                    if(!StringUtils.isEmpty(sapaccount)){
                        continue;
                    }
                    // Mapping rows are filtered by target system 1, this entry's account number
                    // and yrpg_viewenable 1.
                    QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                    QFilter systemno = new QFilter("yrpg_system", "=", "1");
                    QFilter viewenableno = new QFilter("yrpg_viewenable", "=", "1");
                    QFilter[] voucherdatamapfilters = {systemno, subjectno, viewenableno};
                    DynamicObjectCollection voucherdatamaps = QueryServiceHelper
                            .query("yrpg_voucherdatamap", "yrpg_asstacttype.valuetype,yrpg_asstacttype.valuesource.number,yrpg_asstacttype.flexfield,yrpg_asstacttypedetail,yrpg_number1",
                                    voucherdatamapfilters);
                    // acctmap maps a dimension value to the target account yrpg_number1. Key 0
                    // holds rows without a flexfield and serves as the account's default. In the
                    // SAP branch, a later row with the same key replaces an earlier one.
                    Map<String, String> acctmap = new HashMap<>();
                    if (voucherdatamaps.size() > 0) {
                        for(DynamicObject voucherdatamap : voucherdatamaps){
                            if(voucherdatamap.getString("yrpg_asstacttype.flexfield") == null || "".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))){
                                acctmap.put("0",voucherdatamap.getString("yrpg_number1")); // 科目维度为空
                                continue;
                            }
                            // Each row with a flexfield overwrites these three values, so the
                            // dimension tested below comes from the last such row the query
                            // returns. Rows for different flexfields of one account all share
                            // acctmap.
                            zlx = voucherdatamap.getString("yrpg_asstacttype.valuetype"); //值类型
                            zdm = voucherdatamap.getString("yrpg_asstacttype.flexfield"); // 值代码
                            zly = voucherdatamap.getString("yrpg_asstacttype.valuesource.number"); // 值来源
                            acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1"));
                        }
                        // Pass rule: if the entry carries the mapped dimension, either its
                        // resolved value or the default key 0 must map to a non-empty account.
                        // Otherwise only the default counts. An entry with no assist values passes
                        // only through key 0.
                        if(keys.size() > 0){
                            if(keys.contains(zdm)){
                                String hsObjectno = "";
                                // Value types 1 and 2 store a record id in assvals; the record is
                                // loaded from the form named by zly to get its code. Other types
                                // store the code itself. Example: assvals {f000011: 42} with zdm
                                // f000011 and zlx 1 loads record 42 and looks up its code in
                                // acctmap.
                                if("1".equals(zlx) || "2".equals(zlx)){
                                    long zid = assistjson.getLong(zdm);
									// For cost centers, the SAP lookup uses
									// yrpg_scope_of_functions rather than number. The JDE branches
									// use number for every source form.
									if("bos_costcenter".equals(zly)){
										DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "yrpg_scope_of_functions");
										hsObjectno = hsObject.getString("yrpg_scope_of_functions");
									}else{
										DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "number");
										hsObjectno = hsObject.getString("number");
									}
                                }else {
                                    hsObjectno = assistjson.getString(zdm);
                                }
                                // A dimension value with no mapping still passes if the account
                                // has a non-empty default under key 0.
                                if((acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))) || (acctmap.get("0") != null && !"".equals(acctmap.get("0")))){
                                    continue;
                                }else{
                                    bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                    SaveServiceHelper.update(bill);
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                }
                            }else {
                                if(acctmap.get("0") != null && !"".equals(acctmap.get("0"))){
                                    continue;
                                }  else{
                                    bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                    SaveServiceHelper.update(bill);
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                }
                            }
                        }else {
                            if(acctmap.get("0") != null && !"".equals(acctmap.get("0"))){
                                continue;
                            }  else{
                                bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                                SaveServiceHelper.update(bill);
                                throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统SAP，星瀚科目编码:" + accountno);
                            }
                        }
                    }else {
                        // When the account has no enabled mapping row at all, a separate message
                        // is shown, distinct from the one for a dimension without a match.
                        bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为SAP，星瀚科目编码为" + accountno + "的核算维度信息"   );
                        SaveServiceHelper.update(bill);
                        throw new KDBizException("凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为SAP，星瀚科目编码为" + accountno + "的核算维度信息" );
                    }
                }else if("2".equals(credocksys)){
                    QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                    QFilter systemno = new QFilter("yrpg_system", "=", "2");
                    QFilter viewenableno = new QFilter("yrpg_viewenable", "=", "1");
                    QFilter[] voucherdatamapfilters = {systemno, subjectno, viewenableno};
                    DynamicObjectCollection voucherdatamaps = QueryServiceHelper
                            .query("yrpg_voucherdatamap", "yrpg_asstacttype.valuetype,yrpg_asstacttype.valuesource.number," +
                                            "yrpg_asstacttype.flexfield,yrpg_company,yrpg_asstacttypedetail,yrpg_number1,yrpg_fyabr2",
                                    voucherdatamapfilters);
                    Map<String, String> acctmap = new HashMap<>();
                    if (voucherdatamaps.size() > 0) {
                        for(DynamicObject voucherdatamap : voucherdatamaps){
                            // Trimming lets a company value padded with spaces still equal
                            // companynum. A blank value marks a row that any company may use.
                            String yrpgcompany = voucherdatamap.getString("yrpg_company"); //公司
							yrpgcompany = yrpgcompany.trim(); //去除空格
                            if(voucherdatamap.getString("yrpg_asstacttype.flexfield") == null || "".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))){
                                // Worked precedence for one key: a blank-company row A followed by
                                // an own-company row B leaves B; B followed by a blank row C keeps
                                // B. A row for another company is never stored, whichever order it
                                // comes in.
                                if(acctmap.containsKey("0")){  // 已有映射时只由本公司的记录覆盖
                                    if(companynum.equals(yrpgcompany)){
                                        acctmap.put("0",voucherdatamap.getString("yrpg_number1")); // 科目维度为空
                                    }
                                }else {
                                    if(companynum.equals(yrpgcompany) || "".equals(yrpgcompany)){
                                        acctmap.put("0",voucherdatamap.getString("yrpg_number1")); // 科目维度为空
                                    }
                                }
                                continue;
                            }
                            zlx = voucherdatamap.getString("yrpg_asstacttype.valuetype"); //值类型
                            zdm = voucherdatamap.getString("yrpg_asstacttype.flexfield"); // 值代码
                            zly = voucherdatamap.getString("yrpg_asstacttype.valuesource.number"); // 值来源
                            if(acctmap.containsKey(voucherdatamap.getString("yrpg_asstacttypedetail"))){  // 已有映射时只由本公司的记录覆盖
                                if(companynum.equals(yrpgcompany)){
                                    acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1"));
                                }
                                continue;
                            }
                            if(companynum.equals(yrpgcompany) || "".equals(yrpgcompany)){
                                acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1"));
                            }
                        }
                        String fyani = "";
                        if(keys.size() > 0){
                            if(keys.contains(zdm)){
                                String hsObjectno = "";
                                // Unlike the SAP check, cost centers here resolve by number as
                                // well.
                                if("1".equals(zlx) || "2".equals(zlx)){
                                    long zid = assistjson.getLong(zdm);
                                    DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "number");
                                    hsObjectno = hsObject.getString("number");
                                }else {
                                    hsObjectno = assistjson.getString(zdm);
                                }
                                if((acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))) || (acctmap.get("0") != null && !"".equals(acctmap.get("0")))){
                                    continue;
                                }else{
                                    bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                    SaveServiceHelper.update(bill);
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                }
                            }else {
                                if(acctmap.get("0") != null && !"".equals(acctmap.get("0"))){
                                    continue;
                                }  else{
                                    bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                    SaveServiceHelper.update(bill);
                                    throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                }
                            }
                        }else {
                            if(acctmap.get("0") != null && !"".equals(acctmap.get("0"))){
                                continue;
                            }  else{
                                bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                                SaveServiceHelper.update(bill);
                                throw new KDBizException("凭证" + billno + "分录" + seq + "凭证分录核算维度在凭证数据映射表中不存在，对接系统JDE，星瀚科目编码:" + accountno);
                            }
                        }
                    }else {
                        bill.set("yrpg_reasonfs","凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为JDE，星瀚科目编码为" + accountno + "的核算维度信息"   );
                        SaveServiceHelper.update(bill);
                        throw new KDBizException("凭证" + billno + "分录" + seq + "凭证数据映射表中不存在对接系统为JDE，星瀚科目编码为" + accountno + "的核算维度信息" );
                    }
                }
            }
            // The push runs only after every entry of this bill has passed the checks above.
            if("1".equals(credocksys)){ //推送至SAP
                // A voucher that already holds a SAP document number is not sent again and keeps
                // its status. Only vouchers without one are posted.
                String docvoucherno = bill.getString("yrpg_docvoucherno");
                if(StringUtils.isEmpty(docvoucherno)){
                    // The endpoint and credentials come from JVM system properties. The user name
                    // and password are stored encoded and pass through Encrypters.decode before
                    // the Basic header is built.
                    String sapuser = Encrypters.decode(System.getProperty("yrpg.fi.gl.sapcontract.username"));
                    String sappassword = Encrypters.decode(System.getProperty("yrpg.fi.gl.sapcontract.password"));
                    String sapurl = System.getProperty("yrpg.fi.gl.sapcontract.url");

                    //凭证HEAD表数据
                    JSONObject jsonObject = new JSONObject();
                    // entrys collects one item map per entry, in entry order. The maps are
                    // serialised later under IT_ITEM.item.
                    List<Map<String, Object>> entrys = new ArrayList<>();
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entries");
                    // This second pass over the same entries builds the request. The mapping
                    // lookups are repeated because the check pass kept no results.
                    for (DynamicObject entrie : entries) {
                        //凭证ITEM表数据
                        Map<String, Object> map = new HashMap<>();
                        int seq = entrie.getInt("seq"); //分录序号
                        BigDecimal localrate = entrie.getBigDecimal("localrate"); //汇率
                        String sgl = entrie.getString("yrpg_sgl");
                        String postingcode = entrie.getString("yrpg_postingcode");
                        String edescription = entrie.getString("edescription");
                        String distribut = entrie.getString("yrpg_distribut"); //分配
                        // Sign rule: a non-zero debit is sent as positive; otherwise the credit is
                        // negated. Debit 0 and credit 50 give -50, and both zero give 0. debitori
                        // and creditori must not be null.
                        BigDecimal oriamount = new BigDecimal(0); //金额
                        BigDecimal debitori = entrie.getBigDecimal("debitori");
                        BigDecimal creditori = entrie.getBigDecimal("creditori");
                        if (debitori.compareTo(new BigDecimal(0)) != 0) {
                            oriamount = debitori;
                        } else {
                            oriamount = (new BigDecimal(0)).subtract(creditori);
                        }
                        // The local amount follows the same rule using the local columns, and is
                        // sent as DMBTR.
                        BigDecimal local = new BigDecimal(0); //本位币金额
                        BigDecimal debitlocal = entrie.getBigDecimal("debitlocal");
                        BigDecimal creditlocal = entrie.getBigDecimal("creditlocal");
                        if (debitlocal.compareTo(new BigDecimal(0)) != 0) {
                            local = debitlocal;
                        } else {
                            local = (new BigDecimal(0)).subtract(creditlocal);
                        }
                        DynamicObject currency = entrie.getDynamicObject("currency");
                        String currencyno = currency.getString("number");
                        // Ids and codes start empty, so an entry without a given assist dimension
                        // sends an empty string for it.
                        long unitid = 0L; //部门基础资料
                        String unitno = "";
                        long customerid = 0L; //客户基础资料
                        String customerno = "";
                        long supplierid = 0L; //供应商基础资料
                        String supplierno = "";
                        long taxid = 0L; //税码基础资料
                        String taxno = "";
                        String dzmno = ""; //单证
                        String innerno = ""; //内部订单号
                        DynamicObject account = entrie.getDynamicObject("account");
						String yrpgSapaccount = entrie.getString("yrpg_sapaccount"); //科目代码
                        String accountno = "";
                        if (account != null) {
                            accountno = account.getString("number");
                        }
                        long assgrpid = 0L;
                        DynamicObject assgrp = entrie.getDynamicObject("assgrp");
                        if (assgrp != null) {
                            assgrpid = assgrp.getLong("id");
                        }
                        Set<String> keys = new HashSet<>();
                        JSONObject assistjson = new JSONObject();
                        if (assgrpid != 0) {
                            QFilter assistidno = new QFilter("id", "=", assgrpid);
                            QFilter[] assistfilters = {assistidno};
                            DynamicObject assist = QueryServiceHelper
                                    .queryOne("gl_assist", "assvals", assistfilters);
                            String assistvalue = assist.getString("assvals");
                            assistjson = JSONObject.parseObject(assistvalue);
                            keys = assistjson.keySet();
                        }
                        String zly = "";
                        String zlx = "";
                        String zdm = "";
                        String fyani = "";
						String hsObjectno = "";
						// Without an SAP account on the entry, HKONT comes from the mapping: the
						// account for the resolved dimension value if it is non-empty, else the
						// default key 0. Example: acctmap {0: 5001, CC10: 5002} with resolved
						// value CC10 gives 5002; a value not in the map gives 5001.
						if(StringUtils.isEmpty(yrpgSapaccount)){
                            QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                            QFilter systemno = new QFilter("yrpg_system", "=", "1");
                            QFilter viewenableno = new QFilter("yrpg_viewenable", "=", "1");
                            QFilter[] voucherdatamapfilters = {systemno, subjectno, viewenableno};
                            DynamicObjectCollection voucherdatamaps = QueryServiceHelper
                                    .query("yrpg_voucherdatamap", "yrpg_asstacttype.valuetype," +
                                                    "yrpg_asstacttype.valuesource.number,yrpg_asstacttype.flexfield,yrpg_asstacttypedetail,yrpg_number1",
                                            voucherdatamapfilters);
                            Map<String, String> acctmap = new HashMap<>();
                            if (voucherdatamaps.size() > 0) {
                                for(DynamicObject voucherdatamap : voucherdatamaps){
                                    if(voucherdatamap.getString("yrpg_asstacttype.flexfield") == null || "".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))){
                                        acctmap.put("0",voucherdatamap.getString("yrpg_number1")); // 科目维度为空
                                        continue;
                                    }
                                    zlx = voucherdatamap.getString("yrpg_asstacttype.valuetype"); //值类型
                                    zdm = voucherdatamap.getString("yrpg_asstacttype.flexfield"); // 值代码
                                    zly = voucherdatamap.getString("yrpg_asstacttype.valuesource.number"); // 值来源
                                    acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1"));
                                }
                            }
                            if(keys.size() > 0){
                                if(keys.contains(zdm)){
									if("1".equals(zlx) || "2".equals(zlx)){
                                        long zid = assistjson.getLong(zdm);
										if("bos_costcenter".equals(zly)){
											DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "yrpg_scope_of_functions");
											hsObjectno = hsObject.getString("yrpg_scope_of_functions");
										}else{
											DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "number");
											hsObjectno = hsObject.getString("number");
										}
									}else {
                                        hsObjectno = assistjson.getString(zdm);
                                    }
                                    if(acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))){
                                        fyani = acctmap.get(hsObjectno);
                                    }else {
                                        fyani = acctmap.get("0");
                                    }
                                }else {
                                    fyani = acctmap.get("0");
                                }
                            }else {
                                fyani = acctmap.get("0");
                            }
						}
                        // Assist keys fill item fields. f000011 is loaded as a cost center for
                        // KOSTL, f0001 as a customer for KUNNR, f000013 as a supplier for LIFNR,
                        // and f000012 is used as given for AUFNR. f000018 and f000014 are read
                        // too.
                        if (keys.size() > 0) {
                            for (String key : keys) {
                                if ("f000011".equals(key)) { //部门
                                    unitid = assistjson.getLong(key);
                                }
                                if ("f0001".equals(key)) { //客户
                                    customerid = assistjson.getLong(key);
                                }
                                if ("f000013".equals(key)) { //供应商
                                    supplierid = assistjson.getLong(key);
                                }
                                if("f000018".equals(key)){ //税码
                                    taxid = assistjson.getLong(key);
                                }
                                if("f000014".equals(key)){ // 单证
                                    dzmno = assistjson.getString(key);
                                }
                                if("f000012".equals(key)){ // 内部订单号
                                    innerno = assistjson.getString(key);
                                }
                            }
                        }
                        // Each id found is loaded for its number; an id of 0 means the entry does
                        // not carry that dimension.
                        if(customerid != 0){
                            DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerid, "bd_customer", "number");
                            customerno = customer.getString("number");
                        }
                        if(supplierid != 0){
                            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierid, "bd_supplier", "number");
                            supplierno = supplier.getString("number");
                        }
                        if(taxid != 0){
                            DynamicObject tax = BusinessDataServiceHelper.loadSingle(taxid, "bd_taxrate", "number");
                            taxno = tax.getString("number");
                        }
                        if(unitid != 0){
                            DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitid, "bos_costcenter", "number");
                            unitno = unit.getString("number");
                        }
                        //反向凭证标识
						String xnegp = "";
                        // A reversing voucher marks every item with XNEGP X; other vouchers send
                        // an empty string.
                        if(isreverse){
                            xnegp = "X";
                        }
                        map.put("BSCHL",postingcode); // 过账码
                        // Lines with a customer or supplier code omit the HKONT key entirely.
                        // Every other line sends the entry's own SAP account or the mapped one.
                        if("".equals(customerno) && "".equals(supplierno)){
                            if(StringUtils.isEmpty(yrpgSapaccount)){
                                map.put("HKONT",fyani);
                            }else{
                                map.put("HKONT",yrpgSapaccount);
                            }
                        }
                        map.put("UMSKZ",sgl); // 特殊总账标识
                        // POSNR carries the entry sequence, so the items are numbered like the
                        // entries on the voucher.
                        map.put("POSNR",seq); // 分录序号
                        map.put("XNEGP",xnegp); // 是否反向凭证
                        // setScale without a rounding mode throws ArithmeticException when the
                        // amount has more than two decimals; the rate is rounded half up to five.
                        // Shorter values are padded, so 5.1 becomes 5.10.
                        map.put("WRBTR",oriamount.setScale(2)); // 金额
                        map.put("DMBTR",local.setScale(2)); // 本位币金额
                        // KOSTL is always the cost center's number, even though the mapping lookup
                        // above may have matched on the cost center's yrpg_scope_of_functions.
                        map.put("KOSTL",unitno); // 成本中心代码
                        map.put("AUFNR",innerno); // 订单号码
                        map.put("WAERS",currencyheadno); // 货币代码
                        map.put("KUNNR",customerno); // 客户代码
                        map.put("LIFNR",supplierno); // 供应商代码
                        map.put("KURSF",localrate.setScale(5, RoundingMode.HALF_UP)); // 汇率
                        // RSTGR is this entry's own cash-flow item; without one it takes
                        // maincfitemno from the check loop, that of the last entry with one.
                        if("1002".equals(accountno)){
                            DynamicObject maincfit = entrie.getDynamicObject("maincfitem");
                            map.put("RSTGR",maincfit != null ? maincfit.getString("number") : maincfitemno); // 原因代码
                        }
                        map.put("ZUONR",distribut); // 分配
                        map.put("SGTXT",edescription); // 分录文本
                        entrys.add(map);
                    }
                    //凭证HEAD表的HEAD数据
                    Map<String, String> head = new HashMap<>();
                    // Header fields: BUKRS is the company code; BLDAT comes from bizdate and BUDAT
                    // from bookeddate, both as yyyyMMdd. BLART is the voucher type, MONAT the
                    // two-digit period, XBLNR the description and BKTXT the header text. UNAME is
                    // the submitter number without leading zeros.
                    head.put("BUKRS",companynum);
                    head.put("BLDAT",sdf.format(auditDate));
                    head.put("BUDAT",sdf.format(bookeddate));
                    head.put("BLART",sapvouchertype);
                    head.put("MONAT",periodno);
                    head.put("XBLNR",description);
                    head.put("BKTXT",longtext);
                    head.put("WAERS",currencyheadno);
                    head.put("UNAME",makebilluserno);
                    // The request body has the shape {I_HEAD: {...}, IT_ITEM: {item: [...]}}.
                    jsonObject.put("I_HEAD", head);
                    Map<String, Object> item = new HashMap<>();
                    item.put("item", entrys);
                    jsonObject.put("IT_ITEM", item);
                    HttpPost post = new HttpPost(sapurl);
                    //设置Basic认证的用户名和密码
                    String credentials = sapuser + ":" + sappassword;
                    // Basic authentication encodes user:password as UTF-8 and then Base64. Every
                    // Java runtime supports UTF-8, so the catch only satisfies the checked
                    // exception.
                    String encoding = null;
                    try {
                        encoding =  DatatypeConverter.printBase64Binary(credentials.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex);
                    }
                    post.setHeader("Authorization", "Basic " + encoding);
                    String result = "";
                    // A new HTTP client is created for each SAP voucher.
                    CloseableHttpClient httpClient = HttpClients.createDefault();
                    post.setHeader("Content-type", "application/json");
                    String jsonParams = jsonObject.toString();
                    //日志对象
                    Map<String, Object> logMap = new HashMap<>();
                    // logMap starts with status true. Each failure path switches it to false
                    // before saveApiLog stores the record.
                    logMap.put("opname", "推送凭证至SAP");
                    logMap.put("thirdappname", "SAP");
                    logMap.put("opdesc", sapurl);
                    logMap.put("request", jsonParams);
                    logMap.put("status", "true");
                    logMap.put("username", "yy");
                    HttpEntity entityParam = new StringEntity(jsonParams, "UTF-8");
                    post.setEntity(entityParam);
                    CloseableHttpResponse resp = null;
                    try {
                        resp = httpClient.execute(post);
                        int responseCode = resp.getStatusLine().getStatusCode();
                        // Only HTTP 200 is parsed. Any other code marks the voucher 5, puts the
                        // code in the reason and leaves the body unread.
                        if (responseCode == HttpStatus.SC_OK) {
                            // 请求成功
                            HttpEntity entity = resp.getEntity();
                            InputStream input = entity.getContent();
                            BufferedReader br = new BufferedReader(new InputStreamReader(input, "utf-8"));
                            // Only the first line of the body is parsed, so the JSON reply must
                            // arrive on one line.
                            String line = br.readLine();
                            JSONObject response = JSONObject.parseObject(line);
                            // E_STATUS S means success. E_BELNR is stored in yrpg_docvoucherno,
                            // and that non-empty field keeps later runs from sending this voucher
                            // again.
                            String code = response.getString("E_STATUS");
                            if ("S".equals(code)) {
                                String belnr = response.getString("E_BELNR");
                                bill.set("yrpg_ssm","3");
                                bill.set("yrpg_docvoucherno",belnr);
                                bill.set("yrpg_reasonfs","");
                                logMap.put("response", "推送付款处理单成功！返回报文为:" + response.toString());
                                saveApiLog(logMap);
								//回写发票上的SAP凭证号
								QFilter vouchnoFilter = new QFilter("vouch_no", "=", billno);
								// Invoices in rim_invoice whose vouch_no equals this voucher's
								// billno receive the returned number and the voucher's
								// organization. They are saved at once rather than with the bills.
								QFilter[] riminvoicefilters = {vouchnoFilter};
								DynamicObject[] riminvoices = BusinessDataServiceHelper
										.load("rim_invoice", "id,vouch_no,yrpg_docvoucherno,yrpg_voucherorg", riminvoicefilters);
								if(riminvoices.length>0){
									for (DynamicObject riminvoice:riminvoices){
										riminvoice.set("yrpg_docvoucherno", belnr);
										riminvoice.set("yrpg_voucherorg", org);
									}
									SaveServiceHelper.update(riminvoices);
								}
                            } else {
                                String failstr = "";
                                // Any other status must come with IT_RETURN.item. The MESSAGE
                                // values are joined, each followed by a semicolon, so messages A
                                // and B give the reason A;B;.
                                JSONObject returnjson = response.getJSONObject("IT_RETURN");
                                JSONArray itemjarr =  returnjson.getJSONArray("item");
                                for(int i = 0;i < itemjarr.size();i++){
                                    JSONObject itemjson = itemjarr.getJSONObject(i);
                                    failstr = failstr + itemjson.getString("MESSAGE") + ";";
                                }
                                bill.set("yrpg_ssm","5");
                                bill.set("yrpg_reasonfs",failstr);
                                logMap.put("status", "false");
                                logMap.put("response", "推送凭证至SAP失败！返回报文为:" + response.toString());
                                saveApiLog(logMap);
                            }
                            br.close();
                            input.close();
                        } else {
                            //请求失败
                            bill.set("yrpg_ssm","5");
                            // Status 5 set here is collected after the loop into the error thrown
                            // at the end.
                            bill.set("yrpg_reasonfs","推送凭证至SAP失败！响应码为" + responseCode + ",请联系管理员查看详细日志");
                            logMap.put("status", "false");
                            logMap.put("response", "推送凭证至SAP失败！响应码为" + responseCode + ",请联系管理员查看详细日志");
                            saveApiLog(logMap);
                        }
                    } catch (IOException ex) {
                        //发生异常
                        bill.set("yrpg_ssm","5");
                        // An I/O failure saves the bill and the log right away and then rethrows,
                        // which ends the operation. Later bills are not pushed, and the batch
                        // save, task writeback and combined message after the loop do not run.
                        bill.set("yrpg_reasonfs","推送凭证至SAP异常,异常信息为" + ex.getMessage());
                        SaveServiceHelper.update(bill);
                        logMap.put("status", "false");
                        logMap.put("response", "推送凭证至SAP异常,异常信息为" + ex.getMessage());
                        saveApiLog(logMap);
                        throw new RuntimeException(ex);
                    } finally {
                        // The response is closed whether or not it was read; a failure while
                        // closing is only printed.
                        if (resp != null) {
                            try {
                                resp.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }else if("2".equals(credocksys)){ //推送至JDE
                // For the JDE target, connection details come from system properties and form an
                // Oracle thin URL host:port/service. jdeview names the intermediate table, which
                // is spliced into every SQL statement.
                String jdehost = System.getProperty("yrpg.fi.em.jdecontract.host");
                String jdeport = System.getProperty("yrpg.fi.em.jdecontract.port");
                String jdeserviceName = System.getProperty("yrpg.fi.em.jdecontract.service");
                String jdeurl = "jdbc:oracle:thin:@" + jdehost +":" + jdeport+ "/"+ jdeserviceName;
                String jdeuser = Encrypters.decode(System.getProperty("yrpg.fi.em.jdecontract.username"));
                String jdepassword = Encrypters.decode(System.getProperty("yrpg.fi.em.jdecontract.password"));
                String jdeview = System.getProperty("yrpg.fi.gl.jdecontract.view"); //JDE凭证推送中间表
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entries");
                // Each entry is handled separately, with its own connection, lookup and insert.
                for (DynamicObject entrie : entries) {
                    int seq = entrie.getInt("seq"); //分录序号
					String edescription = entrie.getString("edescription"); //分录文本
                    DynamicObject account = entrie.getDynamicObject("account");
                    String accountno = "";
                    if(account != null){
                        accountno = account.getString("number");
                    }
					String zly = "";
					String zlx = "";
					String zdm = "";
                    QFilter subjectno = new QFilter("yrpg_number.number", "=", accountno);
                    QFilter systemno = new QFilter("yrpg_system", "=", "2");
                    QFilter viewenableno = new QFilter("yrpg_viewenable", "=", "1");
                    QFilter[] voucherdatamapfilters = {systemno, subjectno, viewenableno};
                    DynamicObjectCollection voucherdatamaps = QueryServiceHelper
                            .query("yrpg_voucherdatamap", "yrpg_asstacttype.valuetype,yrpg_asstacttype.valuesource.number," +
                                            "yrpg_asstacttype.flexfield,yrpg_asstacttypedetail,yrpg_company,yrpg_number1,yrpg_fyabr2",
                                    voucherdatamapfilters);
                    // Values here are yrpg_number1 and yrpg_fyabr2 joined by a dash, so the
                    // account and the second code are stored together and split apart below.
                    Map<String, String> acctmap = new HashMap<>();
                    if (voucherdatamaps.size() > 0) {
                        for (DynamicObject voucherdatamap : voucherdatamaps) {
							String yrpgcompany = voucherdatamap.getString("yrpg_company"); //公司
							yrpgcompany = yrpgcompany.trim(); //去除空格
							String yrpg_fyabr2 = voucherdatamap.getString("yrpg_fyabr2");
							if(yrpg_fyabr2 == null){  // 以防空指针异常
								yrpg_fyabr2 = "";
							}
                            if (voucherdatamap.getString("yrpg_asstacttype.flexfield") == null || "".equals(voucherdatamap.getString("yrpg_asstacttype.flexfield"))) {
								if(acctmap.containsKey("0")){  // 已有映射时只由本公司的记录覆盖
                                    if(companynum.equals(yrpgcompany)){
                                        acctmap.put("0", voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2); // 科目维度为空
                                    }
                                }else {
                                    if(companynum.equals(yrpgcompany) || "".equals(yrpgcompany)){
                                        acctmap.put("0", voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2); // 科目维度为空
                                    }
                                }
								continue;
                            }
							zlx = voucherdatamap.getString("yrpg_asstacttype.valuetype"); //值类型
							zdm = voucherdatamap.getString("yrpg_asstacttype.flexfield"); // 值代码
							zly = voucherdatamap.getString("yrpg_asstacttype.valuesource.number"); // 值来源
							if(acctmap.containsKey(voucherdatamap.getString("yrpg_asstacttypedetail"))){  // 已有映射时只由本公司的记录覆盖
								if(companynum.equals(yrpgcompany)){
									acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
								}
								continue;
							}
							if(companynum.equals(yrpgcompany) || "".equals(yrpgcompany)){
								acctmap.put(voucherdatamap.getString("yrpg_asstacttypedetail"),voucherdatamap.getString("yrpg_number1") + "-" + yrpg_fyabr2);
							}
                        }
                    }
					// JDE receives the local amount in hundredths: debit 12.34 gives 1234.00, and
					// credit 56.78 with zero debit gives -5678.00.
					BigDecimal debitlocal = entrie.getBigDecimal("debitlocal");
					BigDecimal creditlocal = entrie.getBigDecimal("creditlocal");
					BigDecimal fyaa = new BigDecimal(0); //金额
					if (debitlocal.compareTo(new BigDecimal(0)) != 0) {
						fyaa = debitlocal.multiply(new BigDecimal(100));
					} else {
						fyaa = (new BigDecimal(0)).subtract(creditlocal).multiply(new BigDecimal(100));
					}
					DynamicObject currency = entrie.getDynamicObject("currency");
					String currencyno = currency.getString("number");
					long assgrpid = 0L;
                    DynamicObject assgrp = entrie.getDynamicObject("assgrp");
                    if(assgrp != null){
                        assgrpid = assgrp.getLong("id");
                    }
					JSONObject assistjson = new JSONObject();
                    Set<String> keys = new HashSet<>();
                    if(assgrpid != 0){
                        QFilter assistidno = new QFilter("id", "=", assgrpid);
                        QFilter[] assistfilters = {assistidno};
                        DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals", assistfilters);
                        String assistvalue = assist.getString("assvals");
                        assistjson = JSONObject.parseObject(assistvalue);
                        keys = assistjson.keySet();
                    }
					long unitid = 0L; //部门基础资料
					String unitno = "";
					long usid = 0L; //人员基础资料
					String userno = "";
					long supplierid = 0L; //供应商基础资料
					String supplierno = "";
					String dzmno = ""; //单证
					String fyani = ""; // 科目编码
					String expitem = "";  // JDE支出科目维度
					// Splitting the stored value: 5001-A12 gives account 5001 and expense item
					// A12. 5001- with an empty second code splits into one part, because split
					// drops trailing empty strings, so expitem stays empty. Key 0 must exist
					// whenever the resolved value has no mapping.
					if (keys.size() > 0) {
						if (keys.contains(zdm)) {
							String hsObjectno = "";
							if ("1".equals(zlx) || "2".equals(zlx)) {
								long zid = assistjson.getLong(zdm);
								DynamicObject hsObject = BusinessDataServiceHelper.loadSingle(zid, zly, "number");
								hsObjectno = hsObject.getString("number");
							} else {
								hsObjectno = assistjson.getString(zdm);
							}
							if (acctmap.get(hsObjectno) != null && !"".equals(acctmap.get(hsObjectno))) {
								fyani = acctmap.get(hsObjectno).split("-")[0];
								if(acctmap.get(hsObjectno).split("-").length > 1){  // 防止分割后不足两段而报错
									expitem = acctmap.get(hsObjectno).split("-")[1]; // 支出科目编码
								}
							} else {
								fyani = acctmap.get("0").split("-")[0];
								if(acctmap.get("0").split("-").length > 1) {
									expitem = acctmap.get("0").split("-")[1]; // 支出科目编码
								}
							}
						} else {
							fyani = acctmap.get("0").split("-")[0];
							if(acctmap.get("0").split("-").length > 1){
								expitem = acctmap.get("0").split("-")[1]; // 支出科目编码
							}
						}
					} else {
						fyani = acctmap.get("0").split("-")[0];
						if(acctmap.get("0").split("-").length > 1){
							expitem = acctmap.get("0").split("-")[1]; // 支出科目编码
						}
					}
					// f000011 gives the cost center for FYABR1, f000006 a person and f000013 a
					// supplier for FYSBL, and f000014 is passed as is to FYCKNU.
					if (keys.size() > 0) {
						for (String key : keys) {
							if ("f000011".equals(key)) { //部门
								unitid = assistjson.getLong(key);
							}
							if ("f000006".equals(key)) { //人员
								usid = assistjson.getLong(key);
							}
							if("f000013".equals(key)){ //供应商
								supplierid = assistjson.getLong(key);
							}
							if("f000014".equals(key)){ // 单证
								dzmno = assistjson.getString(key);
							}
						}
					}
					if(usid != 0){
						DynamicObject user = BusinessDataServiceHelper.loadSingle(usid, "bos_user", "number");
						userno = user.getString("number");
					}
					// The supplier takes precedence over the person: when both are present, its
					// yrpg_jdenum replaces userno, so FYSBL carries the supplier code.
					if(supplierid != 0){
						DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierid, "bd_supplier");
						userno = supplier.getString("yrpg_jdenum");
					}
					if(unitid != 0){
						DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitid, "bos_costcenter", "number");
						unitno = unit.getString("number");
					}
					// FYDL09 ties one table row to one voucher entry: voucher V001, entry 3 gives
					// V001-3, so a repeated push finds the row it wrote earlier.
					String fydl09 = billno + "-" + seq; //单据编码-分录序号
					String sqlifhave = "select FYDOCU,FYRC5,FYPOST from " + jdeview + " where FYDL09=?";
					OtherSysDBConnUtil dbutil = new OtherSysDBConnUtil();
					// try-with-resources closes the connection after each entry; statements and
					// result sets are closed in the nested finally blocks.
					try (Connection conn = dbutil.getOrclConnection(jdeurl,jdeuser,jdepassword)) {
						PreparedStatement headStmt = conn.prepareStatement(sqlifhave, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        try {
							headStmt.setString(1, fydl09);
							Boolean ifhave = false; //中间表是否已存在该凭证
							String poststatus = ""; //凭证过账状态
							int nowseq = 0; //此次行号
                            ResultSet headRs = headStmt.executeQuery();
                            try {
								// Only the first row for the key is used. Its FYPOST status and
								// line number FYRC5 decide what happens next.
								if (headRs.next()){
									ifhave = true;
									poststatus = headRs.getString("FYPOST");
									nowseq = headRs.getInt("FYRC5");
								}
								String sql = "";
								String accountnoStr = "";
								// The first four characters of the account choose the statement:
								// 660201 gives 6602, and an account of four or fewer characters is
								// compared whole.
								if(accountno.length() > 4){
									accountnoStr= accountno.substring(0,4);
								}else{
									accountnoStr = accountno;
								}
								if(ifhave){
									// An existing row with FYPOST 1 or 3 is left untouched. The
									// voucher is marked 1 and sql stays empty, so nothing is
									// deleted or inserted.
									if("1".equals(poststatus) || "3".equals(poststatus)){
										//已过账，视为推送成功
										bill.set("yrpg_ssm","1");
										bill.set("yrpg_reasonfs","");
									}else{
                                        //不是已过账的，需要将原有分录删除
										sql = "DELETE from " + jdeview + " where FYDL09=?";
                                        // The row is replaced rather than updated: it is deleted
                                        // by key, then inserted again below with nowseq taken from
                                        // the old FYRC5, so the entry keeps its line number.
                                        PreparedStatement headStmtdel = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                                        try {
                                            headStmtdel.setString(1, fydl09);
                                            headStmtdel.executeUpdate();
                                            // Accounts 6601 and 6602 use the statement that sets
                                            // FYABT1 to B and FYABT2 to F and binds expitem to
                                            // FYABR2. The other statement writes null to FYABT1
                                            // and FYABT2 and binds an empty FYABR2.
                                            if("6601".equals(accountnoStr) || "6602".equals(accountnoStr)){
												sql = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
														"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
														"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
														" VALUES (?,?,?,?,?,?,?,?,?,?,'B','F','','',?,?,'','',0,?,'','','','','','',?,'','',?,?,?,'','','','',null,null,null,null,null,null,null,null,null,null)";
											}else{
												sql = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
														"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
														"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
														" VALUES (?,?,?,?,?,?,?,?,?,?,null,null,'','',?,?,'','',0,?,'','','','','','',?,'','',?,?,?,'','','','',null,null,null,null,null,null,null,null,null,null)";
											}
                                        }finally {
                                            headStmtdel.close();
                                        }
									}
								}else{ //取该业务单据在中间表中的最大行号
									// A new row gets the next line number for the business
									// document, counted across the entries of every voucher that
									// shares it.
									sql = "select max(FYRC5) FYRC5 from " + jdeview + " where FYDOCU=?";
                                    PreparedStatement headStmtsel = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                                    try {
										headStmtsel.setString(1, frontdocno);
										ResultSet headRssel = headStmtsel.executeQuery();
                                        try {
                                            // max() returns one row even when nothing matches, and
                                            // its SQL NULL reads as 0 through getInt. The first
                                            // row of a document therefore gets 1, and later rows
                                            // get the current maximum plus 1.
                                            if(headRssel.next()){
                                                nowseq = headRssel.getInt("FYRC5") + 1;
                                            }else{
                                                nowseq = 1;
                                            }
											if("6601".equals(accountnoStr) || "6602".equals(accountnoStr)){
												sql = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
														"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
														"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
														" VALUES (?,?,?,?,?,?,?,?,?,?,'B','F','','',?,?,'','',0,?,'','','','','','',?,'','',?,?,?,'','','','',null,null,null,null,null,null,null,null,null,null)";
											}else{
												sql = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
														"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
														"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
														" VALUES (?,?,?,?,?,?,?,?,?,?,null,null,'','',?,?,'','',0,?,'','','','','','',?,'','',?,?,?,'','','','',null,null,null,null,null,null,null,null,null,null)";
											}
                                        } finally {
											headRssel.close();
										}
                                    } finally {
										headStmtsel.close();
									}
                                }
								// sql is empty only in the already-posted case.
								if(!"".equals(sql)){
                                    PreparedStatement headStmtins = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                                    try {
										// Binding follows the order of the ? markers. 1 to 10 fill
										// FYKY through FYCRCD, 11 FYABR1 (cost center), 12 FYABR2,
										// 13 FYDL02 (source billno), 14 FYDL09 (entry key), 15
										// FYSBL, 16 FYCKNU and 17 FYVINV. The statement itself
										// writes FYPOST as 0.
										headStmtins.setString(1,fyky);
										headStmtins.setString(2,frontdocno);
										headStmtins.setInt(3,nowseq);
										headStmtins.setString(4,fyco);
										headStmtins.setString(5,date);
										headStmtins.setString(6,longtext);
										headStmtins.setString(7,edescription);
										// FYANI is the company code, a dot and the mapped account,
										// for example 1000.5001.
										headStmtins.setString(8,companynum + "." + fyani);
										headStmtins.setBigDecimal(9,fyaa);
										headStmtins.setString(10,currencyno);
										headStmtins.setString(11,unitno);
										headStmtins.setString(12,("6601".equals(accountnoStr) || "6602".equals(accountnoStr)) ? expitem : "");
										headStmtins.setString(13,sourcebillno);
										headStmtins.setString(14,fydl09);
										headStmtins.setString(15,userno);
										headStmtins.setString(16,dzmno);
										headStmtins.setString(17,frontdocno);
										//日志对象
										Map<String, Object> logMap = new HashMap<>();
										logMap.put("opname", "推送凭证至JDE中间表");
										logMap.put("thirdappname", "JDE");
										logMap.put("opdesc", jdeurl);
										String sqlstr = "" ;
										// sqlstr repeats the statement with the values spliced in,
										// so the log shows readable SQL; it is never executed. Any
										// column change to the INSERT must be repeated here, or
										// the log no longer matches what was written.
										if("6601".equals(accountnoStr) || "6602".equals(accountnoStr)){
											sqlstr = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
													"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
													"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
													" VALUES ('" + fyky + "','" + frontdocno + "'," + nowseq + ",'" + fyco + "','" + date + "','" + longtext + "','" + edescription + "','" + companynum + "." + fyani + "'," + fyaa + ",'" + currencyno + "','B','F','','','" + unitno + "','" + expitem + "','','',0,'" + sourcebillno + "','','','','','','','" + fydl09 + "','','','" + userno + "','" + dzmno + "','" + frontdocno + "','','','','',null,null,null,null,null,null,null,null,null,null)";

										}else{
											sqlstr = "INSERT INTO " + jdeview + " (FYKY,FYDOCU,FYRC5,FYCO,FYDGJ,FYEXA,FYEXR,FYANI,FYAA,FYCRCD,FYABT1,FYABT2,FYABT3,FYABT4,FYABR1,FYABR2,FYABR3,FYABR4,FYPOST," +
													"FYDL02,FYDL03,FYDL04,FYDL05,FYDL06,FYDL07,FYDL08,FYDL09,FYUSER,FYICU,FYSBL,FYCKNU,FYVINV,FYDSCA,FYIST,FYDOC," +
													"FYJELN,FYDATE01,FYDATE02,FYDATE03,FYDATE04,FYDATE05,FYAN01,FYAN02,FYAN03,FYAN04,FYAN05)" +
													" VALUES ('" + fyky + "','" + frontdocno + "'," + nowseq + ",'" + fyco + "','" + date + "','" + longtext + "','" + edescription + "','" + companynum + "." + fyani + "'," + fyaa + ",'" + currencyno + "',null,null,'','','" + unitno + "','','','',0,'" + sourcebillno + "','','','','','','','" + fydl09 + "','','','" + userno + "','" + dzmno + "','" + frontdocno + "','','','','',null,null,null,null,null,null,null,null,null,null)";
										}
										logMap.put("request", sqlstr);
										logMap.put("status", "true");
										logMap.put("username", "yy");
										// executeUpdate returns the row count. Exactly one row
										// marks the voucher 1; any other count marks it 2 with a
										// fixed reason.
										int worksuccess = headStmtins.executeUpdate();
										if(worksuccess == 1){
											bill.set("yrpg_ssm","1");
											bill.set("yrpg_reasonfs","");
											logMap.put("response", "推送凭证至JDE中间表成功");
											saveApiLog(logMap);
										}else{
											bill.set("yrpg_ssm","2");
											bill.set("yrpg_reasonfs","凭证推送JDE失败");
                                            logMap.put("status", "false");
                                            logMap.put("response", "推送凭证至JDE中间表失败！");
                                            saveApiLog(logMap);
										}
                                    } finally {
                                        headStmtins.close();
                                    }
								}
                            } finally {
                                headRs.close();
                            }
                        } finally {
                            headStmt.close();
                        }
					} catch (SQLException ex) {
						// A database error is wrapped as unchecked and ends the operation, as in
						// the SAP I/O case, but the bill is not saved first.
						throw new RuntimeException(ex);
					}
                }
            }
        }
		// All bills are saved in one update, which stores the statuses, reasons and document
		// numbers set during the pushes. The writeback below reads vouchers back from the
		// database, so it must come after this save.
		SaveServiceHelper.update(bills);
		// Only SAP failures (status 5) are collected. A JDE insert that wrote no row (status 2) is
		// saved but raises no error. Messages for different vouchers are joined with no separator.
		String billnostr = "";
		for(DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			String ssm = bill.getString("yrpg_ssm");
			if("5".equals(ssm)){
				billnostr = billnostr + "凭证" + billno +"生成SAP凭证失败，失败原因:" + bill.getString("yrpg_reasonfs");
			}
		}
		//回写来源单据对应任务的推送结果
		for(DynamicObject voucher : bills) {
			String sourcebillno = "";
			long sourcebillid = 0L;
			// The source record is loaded again by id to get its billno, which is how tasks are
			// matched.
			sourcebillid = voucher.getLong("sourcebill");
			DynamicObject sourcebilltype = voucher.getDynamicObject("sourcebilltype");
			if(sourcebilltype != null && sourcebillid!=0L ){
				String sourcebilltypeno = sourcebilltype.getString("number");
				QFilter idFilter = new QFilter("id", "=", sourcebillid);
				QFilter[] sourcebillfilters = {idFilter};
				DynamicObject sourcebill = BusinessDataServiceHelper
						.loadSingle(sourcebilltypeno, "billno", sourcebillfilters);
				sourcebillno = sourcebill.getString("billno");
				if(!"".equals(sourcebillno)){
					updateTaskVoucherPushErrorReason(sourcebillid,sourcebillno);
				}
			}
		}
		// Because the throw comes after the save and the writeback, the statuses stay stored while
		// the user sees every failed voucher in one message.
		if(!"".equals(billnostr)){
			throw new KDBizException(billnostr);
		}
    }
    /**
     * Builds the JDE date as the years since 1900 followed by the day of the year, padded to three
     * digits; day 5 is written 005 after the year count. Calendar.getInstance uses the JVM default
     * time zone, so the day of the year follows server time.
     */
    public  static String DateToJuLian(Date date) {
        DecimalFormat df = new DecimalFormat("000");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String year = String.valueOf(calendar.get(Calendar.YEAR)-1900);
        String day = df.format(calendar.get(Calendar.DAY_OF_YEAR));
        return year+day;
    }
    /**
     * 写openapi_log_data日志
     *
     * @param logMap 日志内容
     */
    public static void saveApiLog(Map<String, Object> logMap) {
        // Each call creates and saves a fresh openapi_log_data record.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // Request and response are cut to their first 2000 characters, so a 2500-character
            // request keeps characters 0 to 1999. A null value is stored as an empty string.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        // username, thirdappname and status are copied as given. The push code passes a fixed user
        // name and a status of true or false as strings.
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }

	/**
	 * 更新推送凭证的任务 错误原因  凭证号 凭证生成推送SAP结果状态
	 * @param billid 来源单据id
	 * @param billno 来源单据编号
	 */
	public void updateTaskVoucherPushErrorReason(Long billid,String billno){
		// Builds three summaries over all vouchers generated from the source bill, each made of
		// voucherno:value; parts: status labels, reasons and SAP document numbers. Example: V1
		// with status 3 and V2 with status 5 give V1:已生成SAP凭证;V2:生成SAP凭证失败;
		String ssm = "";
		String reasonfs = "";
		String docvoucherno = "";
		// The voucher ids come from VoucherUtil.getVouncheridByBillid for the source bill id, so
		// the summaries can include vouchers that are not in this batch.
		List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(billid);
        for (Long vouncherid : vouncherids) {
			// Each voucher is loaded in full from gl_voucher, which is why the bills must already
			// be saved by this point.
			DynamicObject vouncher = BusinessDataServiceHelper.loadSingle(vouncherid, "gl_voucher");
			String voucherno = vouncher.getString("billno");
			String voucherssm = vouncher.getString("yrpg_ssm");
            voucherssm = getSsmByKey(voucherssm);
			String voucherreasonfs = vouncher.getString("yrpg_reasonfs");
			String voucherdocvoucherno = vouncher.getString("yrpg_docvoucherno");
			// Empty reasons and document numbers are left out, so a voucher without them adds
			// nothing to those summaries.
			if(!StringUtils.isEmpty(voucherssm)){
				ssm = ssm + voucherno + ":" + voucherssm + ";";
			}
			if(!StringUtils.isEmpty(voucherreasonfs)){
				reasonfs = reasonfs + voucherno + ":"+voucherreasonfs + ";";
			}
			if(!StringUtils.isEmpty(voucherdocvoucherno)){
				docvoucherno = docvoucherno + voucherno + ":" + voucherdocvoucherno + ";";
			}
		}
		// Tasks are matched by billnumber equal to the source billno. Current tasks and task
		// history rows receive the same three summaries, replacing their earlier values.
		QFilter billnumberFilter = new QFilter("billnumber", "=", billno);
		QFilter[] taskfilters = {billnumberFilter};
		DynamicObject[] tasktasks = BusinessDataServiceHelper
				.load("task_task", "id,yrpg_errorreason,yrpg_ssm,yrpg_docvoucherno", taskfilters);
		if(tasktasks.length>0){
			for (DynamicObject tasktask:tasktasks){
				tasktask.set("yrpg_errorreason",reasonfs);
				tasktask.set("yrpg_ssm",ssm);
				tasktask.set("yrpg_docvoucherno",docvoucherno);
			}
		}
		DynamicObject[] taskhistorys = BusinessDataServiceHelper
				.load("task_taskhistory", "id,yrpg_errorreason,yrpg_ssm,yrpg_docvoucherno", taskfilters);
		if(taskhistorys.length>0){
			for (DynamicObject taskhistory:taskhistorys){
				taskhistory.set("yrpg_errorreason",reasonfs);
				taskhistory.set("yrpg_ssm",ssm);
				taskhistory.set("yrpg_docvoucherno",docvoucherno);
			}
		}
		// Both arrays are updated, even when a query found nothing.
		SaveServiceHelper.update(tasktasks);
		SaveServiceHelper.update(taskhistorys);
	}
    //凭证生成SAP结果状态
    public String getSsmByKey(String key){
        // Maps a stored status code to its label. Any other code, including an empty one, reads as
        // not pushed.
        switch(key){
            case "1":
                return "推送成功";
            case "2":
                return "推送失败";
            case "3":
                return "已生成SAP凭证";
            case "4":
                return "已生成JDE凭证";
            case "5":
                return "生成SAP凭证失败";
            case "6":
                return "生成JDE凭证失败";
            default:
                return "未推送";
        }
    }
}
