// Stand-in: scrambled name for the support library's android.support.v4.app.FragmentManager, over the
// real one: a() = beginTransaction(), whose a(fragment, tag) = add and b() = commit().
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class p {
    private final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }

    /** The real manager under this name. */
    public FragmentManager manager() {
        return manager;
    }

    /** beginTransaction(). */
    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    /** FragmentTransaction. */
    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** add(Fragment, String). */
        public Transaction a(Fragment fragment, String tag) {
            transaction.add(fragment, tag);
            return this;
        }

        /** commit(). */
        public int b() {
            return transaction.commit();
        }
    }
}
