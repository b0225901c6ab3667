package yrpg.fi.gl.plugin.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.fi.gl.Fixtures.one;

import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;

class VoucherDataMapApiControllerTest {
    private static Map<String, Object> call(String data) {
        ApiReqModel reqModel = new ApiReqModel();
        reqModel.setData(data);
        return (Map<String, Object>) new VoucherDataMapApiController().VoucherDataMapApiHandler(reqModel).getData();
    }

    @Test
    void savesRowsAndReportsEachOne() {
        // DataStore.clear keeps the id counter running, so ids are read back from stored rows,
        // never written as fixed numbers.
        DataStore.clear();
        long storedId = Example.row("yrpg_voucherdatamap", "yrpg_key", "K2", "yrpg_number1", "2202000000").getLong("id");

        Map<String, Object> reply = call("[{\"yrpg_key\":\"K1\",\"yrpg_system\":\"1\",\"yrpg_number\":{\"number\":\"6601\"},\"yrpg_number1\":\"6601010000\"},"
                + "{\"yrpg_key\":\"K2\",\"yrpg_number1\":\"2202000001\"},{\"yrpg_number1\":\"1002000000\"}]");

        assertEquals(true, reply.get("success"));
        assertEquals("本次成功2条，失败1条。", reply.get("message"));
        List<Map<String, Object>> mappings = (List<Map<String, Object>>) reply.get("mdMappings");
        assertEquals(3, mappings.size());
        assertEquals(one("yrpg_voucherdatamap", "yrpg_key", "K1").getLong("id"), mappings.get(0).get("busiDataId"));
        assertEquals("K1", mappings.get(0).get("mdmCode"));
        assertEquals("该条数据成功！", mappings.get(0).get("message"));
        // K2 keeps the id of the row seeded above, so a matching yrpg_key updates rather than
        // inserts.
        assertEquals(storedId, mappings.get(1).get("busiDataId"));
        assertEquals(false, mappings.get(2).get("success"));
        assertNull(mappings.get(2).get("mdmCode"));
        // The third element (index 2) fails with row number 3 in its text, wrapped in brackets.
        assertEquals("[第3行yrpg_key不能为空]", mappings.get(2).get("message"));
        assertEquals("6601", one("yrpg_voucherdatamap", "yrpg_key", "K1").getDynamicObject("yrpg_number").getString("number"));
        assertEquals("2202000001", one("yrpg_voucherdatamap", "yrpg_key", "K2").getString("yrpg_number1"));

        assertEquals(false, call("{\"yrpg_key\":\"K3\"}").get("success"));
    }
}
