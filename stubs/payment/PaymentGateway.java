// Stand-in for the payment service that takes donations (its online checkout is not rebuilt here).
// It takes the amount and gives a payment id, and as shipped it answers every payment unpaid: no
// money moves. Only a test's own call to answerPaid(true) makes it answer paid.
package payment;

import java.util.UUID;

public final class PaymentGateway {
    private static boolean answerPaid;

    private PaymentGateway() {
    }

    /** For tests only; the app never calls it. */
    public static void answerPaid(boolean paid) {
        answerPaid = paid;
    }

    public static Payment pay(String amount) {
        return new Payment("pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14), answerPaid);
    }

    /** The outcome of one payment: its id and whether it was paid. */
    public static final class Payment {
        public final String id;
        public final boolean paid;

        Payment(String id, boolean paid) {
            this.id = id;
            this.paid = paid;
        }
    }
}
