/*
 * Scheduled task that reads posting results from an external Oracle view and writes them back to
 * vouchers. It loads the gl_voucher records whose org has yrpg_credocksys "2" and whose yrpg_ssm
 * is "1", opens one connection for all of them, and queries the view rows that match each billno.
 * The FYPOST value then sets a new yrpg_ssm, reason text and external voucher number; on "3" it
 * also writes the external number and the org to the linked rim_invoice records. All loaded
 * vouchers are saved in one update at the end.
 */
package yrpg.fi.gl.plugin.other.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.gl.plugin.operate.util.OtherSysDBConnUtil;

public class GetVoucherStatusFromJDETask extends AbstractTask implements Plugin {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // With host h, port p and service s, the thin-driver URL becomes jdbc:oracle:thin:@h:p/s;
        // the user and password properties are decoded with Encrypters, while the view name is
        // used as stored.
        String jdehost = System.getProperty("yrpg.fi.em.jdecontract.host");
        String jdeport = System.getProperty("yrpg.fi.em.jdecontract.port");
        String jdeserviceName = System.getProperty("yrpg.fi.em.jdecontract.service");
        String jdeurl = "jdbc:oracle:thin:@"+jdehost+":"+jdeport+"/"+jdeserviceName;
        String jdeuser = Encrypters.decode(System.getProperty("yrpg.fi.em.jdecontract.username"));
        String jdepassword = Encrypters.decode(System.getProperty("yrpg.fi.em.jdecontract.password"));
        String jdeview = System.getProperty("yrpg.fi.gl.jdecontract.view");
        QFilter orgFilter = new QFilter("org.yrpg_credocksys", "=", "2");
        QFilter ssmFilter = new QFilter("yrpg_ssm", "=", "1");
        QFilter[] voucherfilters = new QFilter[] {orgFilter,ssmFilter};
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,org,billno,yrpg_ssm,yrpg_reasonfs,yrpg_docvoucherno,sourcebill,sourcebilltype", voucherfilters);

        if (vouchers.length>0){
            OtherSysDBConnUtil dbutil = new OtherSysDBConnUtil();
            // Try-with-resources closes the single connection after all vouchers are done; a
            // SQLException anywhere aborts the loop and is rethrown wrapped, so the final voucher
            // update never runs.
            try (Connection conn = dbutil.getOrclConnection(jdeurl,jdeuser,jdepassword)) {
                for (DynamicObject voucher:vouchers){
                    DynamicObject org = voucher.getDynamicObject("org");
                    // 获取billno，在jde中是fydl09，用%
                    String billno = voucher.getString("billno");
                    // A table or view name cannot be bound as a parameter, so jdeview is
                    // concatenated into the SQL and only the billno pattern is bound.
                    String sql = "select FYDL09,FYPOST,FYDSCA,FYICU from "+jdeview+" where FYDL09 like ?";
                    try (PreparedStatement headStmt = conn.prepareStatement(
                            sql,
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY
                    )) {
                        // This is a prefix match on billno and "-": billno "V001" finds JDE rows
                        // such as "V001-1" and "V001-2", not "V0010-1". The text after the last
                        // "-" is used as the entry sequence in error messages.
                        headStmt.setString(1, billno + "-%");
                        try (ResultSet headRs = headStmt.executeQuery()) {
                            // These values are reset for each voucher; when no rows match, fypost
                            // stays "0", neither branch below runs and the voucher keeps its
                            // loaded values.
                            String fypost = "0";
                            String errstr = "";
                            String jdevouchno = "";
                            // Each row overwrites fypost and jdevouchno, so the branch below acts
                            // on the last row read, while errstr collects text from every row;
                            // rows "V001-1" with FYDSCA " bad " and "V001-2" with no FYDSCA give
                            // errstr "分录1:bad;".
                            while (headRs.next()) {
                                String entrystr = headRs.getString("FYDL09");
                                String[] entryarr = entrystr.split("-");
                                // For "V001-2" the split gives ["V001","2"], so seq is "2".
                                String seq = entryarr[entryarr.length - 1];
                                fypost = headRs.getString("FYPOST");
                                String fydsca = headRs.getString("FYDSCA");
                                if (!StringUtils.isEmpty(fydsca)){
                                    fydsca = fydsca.trim();
                                    errstr += "分录"+seq+":"+fydsca+";";
                                }
                                jdevouchno = headRs.getString("FYICU");
                            }
                            // "2" sets yrpg_ssm to "6" and stores the collected errors, "3" sets
                            // "4", clears the reason and stores FYICU; any other value leaves the
                            // voucher as loaded.
                            if ("2".equals(fypost)) {
                                voucher.set("yrpg_ssm", "6");
                                voucher.set("yrpg_reasonfs", errstr);
                            } else if ("3".equals(fypost)) {
                                voucher.set("yrpg_ssm", "4");
                                voucher.set("yrpg_reasonfs", "");
                                voucher.set("yrpg_docvoucherno",jdevouchno);
                                // 凭证成功，回写发票的外部凭证号和核算组织
                                QFilter vouchnoFilter = new QFilter("vouch_no", "=", billno);
                                QFilter[] riminvoicefilters = new QFilter[] {vouchnoFilter};
                                DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice", "id,vouch_no,yrpg_docvoucherno,yrpg_voucherorg", riminvoicefilters);
                                if (riminvoices.length > 0) {
                                    for (DynamicObject riminvoice : riminvoices) {
                                        riminvoice.set("yrpg_docvoucherno", jdevouchno);
                                        riminvoice.set("yrpg_voucherorg", org);
                                    }
                                    SaveServiceHelper.update(riminvoices);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlException) {
                throw new RuntimeException(sqlException);
            }
        }
        // Saves every loaded voucher, whether or not a branch changed it; when none were loaded,
        // it is called with an empty array.
        SaveServiceHelper.update(vouchers);
    }
}
