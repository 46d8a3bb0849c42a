// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// the wallet. Deposits come only from featurePost (the editor's reward); a withdrawal is
// "processing" until it has waited the data file's withdrawSettleHours on the stub clock, then
// "done" (StubServer settles it).
package stubserver;

import stubserver.StubServer.Auth;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaymentRoutes {

    private PaymentRoutes() {
    }

    static void register(final StubServer s) {
        // total: all deposits; withdraw: all withdrawals; balance: the difference
        s.route("GET", "/api/payment/summary", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            long deposits = 0;
            long withdrawals = 0;
            for (Entities.Payment payment : payments(s, me)) {
                if (Entities.DEPOSIT.equals(payment.action)) {
                    deposits += payment.cents;
                } else {
                    withdrawals += payment.cents;
                }
            }
            return new JSONObject()
                    .put("total", deposits / 100.0)
                    .put("balance", (deposits - withdrawals) / 100.0)
                    .put("withdraw", withdrawals / 100.0)
                    .put("minimalAmount", s.minimalCents / 100.0)
                    .put("maximalAmount", s.maximalCents / 100.0);
        });

        // newest first; after=<payment id>
        s.route("GET", "/api/payment/timeline", Auth.REQUIRED, call -> {
            JSONArray activities = new JSONArray();
            for (Entities.Payment payment : s.page(call, payments(s, call.me()), p -> p.id)) {
                activities.put(s.paymentJson(payment));
            }
            return new JSONObject().put("activities", activities);
        });

        // {amount (a string), alipay, name}: conflict while another withdrawal is processing;
        // rejected unless the amount is a number of at most two decimals within the limits and
        // the balance; accepted: a new withdrawal, processing
        s.route("POST", "/api/payment/withdraw", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            String amount = call.bodyString("amount");
            String alipay = call.bodyString("alipay");
            String name = call.bodyString("name");
            long balance = 0;
            for (Entities.Payment payment : payments(s, me)) {
                if (Entities.PROCESSING.equals(payment.status)) {
                    return result("conflict");
                }
                balance += Entities.DEPOSIT.equals(payment.action) ? payment.cents : -payment.cents;
            }
            long cents;
            try {
                BigDecimal value = new BigDecimal(amount.trim());
                if (value.scale() > 2) {
                    return result("rejected");
                }
                cents = value.movePointRight(2).longValueExact();
            } catch (NumberFormatException | ArithmeticException e) {
                return result("rejected");
            }
            if (alipay.trim().isEmpty() || name.trim().isEmpty() || cents <= 0
                    || cents < s.minimalCents || cents > s.maximalCents || cents > balance) {
                return result("rejected");
            }
            Entities.Payment payment = s.newPayment(me.id, Entities.WITHDRAW, cents, s.now());
            payment.status = Entities.PROCESSING;
            payment.alipay = alipay;
            payment.name = name;
            return result("accepted");
        });
    }

    private static JSONObject result(String result) throws Exception {
        return new JSONObject().put("result", result);
    }

    /** The user's deposits and withdrawals, newest first. */
    private static List<Entities.Payment> payments(StubServer s, Entities.User user) {
        List<Entities.Payment> result = new ArrayList<Entities.Payment>();
        for (Entities.Payment payment : s.payments) {
            if (payment.uid == user.id) {
                result.add(payment);
            }
        }
        sortNewestFirst(result);
        return result;
    }

    static void sortNewestFirst(List<Entities.Payment> list) {
        Collections.sort(list, new Comparator<Entities.Payment>() {
            @Override
            public int compare(Entities.Payment a, Entities.Payment b) {
                int byTime = Long.compare(b.timestamp, a.timestamp);
                return byTime != 0 ? byTime : Long.compare(b.id, a.id);
            }
        });
    }
}
