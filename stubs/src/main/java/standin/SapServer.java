/*
 * Answers voucher posts over HTTP and checks Basic authentication before reading the body; post is
 * synchronized, so nextBelnr advances once per accepted voucher even when requests arrive
 * together.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * Stand-in for SAP's voucher interface: an HTTP server on 127.0.0.1 with Basic authentication (401
 * otherwise). It reads {"I_HEAD":{..},"IT_ITEM":{"item":[..]}} and answers on one line: E_STATUS
 * "E" with IT_RETURN.item[].MESSAGE for no items, an item without BSCHL, an item with none of
 * HKONT, KUNNR and LIFNR, or WRBTR not summing to 0; else E_STATUS "S" and E_BELNR, its own next
 * number.
 */
public class SapServer {
    private final HttpServer server;
    private final String authorization;
    private long nextBelnr = 5100000001L;

    public SapServer(int port, String username, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        // A port of 0 lets the system pick a free port; getUrl reports the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sap/voucher";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) > 0; ) {
                body.write(buffer, 0, read);
            }
        }
        byte[] answer = post(JSONObject.parseObject(body.toString("UTF-8"))).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }

    private synchronized JSONObject post(JSONObject voucher) {
        List<String> messages = new ArrayList<>();
        JSONObject itItem = voucher.getJSONObject("IT_ITEM");
        JSONArray items = itItem == null ? null : itItem.getJSONArray("item");
        if (items == null || items.isEmpty()) {
            messages.add("凭证没有行项目");
        } else {
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (StringUtils.isEmpty(item.getString("BSCHL"))) {
                    messages.add("第" + (i + 1) + "行过账码为空");
                }
                if (StringUtils.isEmpty(item.getString("HKONT")) && StringUtils.isEmpty(item.getString("KUNNR"))
                        && StringUtils.isEmpty(item.getString("LIFNR"))) {
                    messages.add("第" + (i + 1) + "行科目、客户、供应商均为空");
                }
                // An item without WRBTR adds nothing, so it cannot unbalance the sum.
                if (item.getBigDecimal("WRBTR") != null) {
                    sum = sum.add(item.getBigDecimal("WRBTR"));
                }
            }
            if (sum.signum() != 0) {
                messages.add("借贷不平衡，差额" + sum.toPlainString());
            }
        }
        JSONObject answer = new JSONObject();
        if (messages.isEmpty()) {
            answer.put("E_STATUS", "S");
            answer.put("E_BELNR", String.valueOf(nextBelnr++));
        } else {
            JSONArray returnItems = new JSONArray();
            for (String message : messages) {
                JSONObject returnItem = new JSONObject();
                returnItem.put("TYPE", "E");
                returnItem.put("MESSAGE", message);
                returnItems.add(returnItem);
            }
            JSONObject itReturn = new JSONObject();
            itReturn.put("item", returnItems);
            answer.put("E_STATUS", "E");
            answer.put("IT_RETURN", itReturn);
        }
        return answer;
    }
}
