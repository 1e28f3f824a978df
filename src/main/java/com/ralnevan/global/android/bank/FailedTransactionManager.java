/*
 * Keeps purchase receipts that have not been credited yet in a private SharedPreferences file, so
 * they survive restarts. Each receipt is stored with its signed data as the key and its signature
 * as the value. storeFailedTransaction writes an entry, and loadFailedTransactionList reads every
 * entry back as StoredTransaction pairs for a retry pass. clearFailedTransaction deletes an entry
 * once it has been handled. Each edit and each read runs under a lock on this instance, and edits
 * use commit, so a failed write is logged when it happens.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class FailedTransactionManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the one preferences file that all three methods open.
     */
    private static String PREFS_NAME = "RalnevanWWNativeSdkOrphanedData";

    /**
     * One receipt as read back from preferences: the key becomes signedData and the stored value
     * becomes signature.
     */
    public static final class StoredTransaction {
        public String signedData = null;
        public String signature = null;
    }

    private Context context;

    public FailedTransactionManager(Context context) {
        this.context = context;
    }

    /**
     * Deletes the entry keyed by signedData so that the next retry pass no longer returns it.
     */
    void clearFailedTransaction(String signedData) {
        Logger.info("BankCreditItem", "clearing data = " + signedData);
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        synchronized (this) {
            editor.remove(signedData);
            // commit writes synchronously and returns false on failure; the entry then stays in
            // the file and is loaded again on the next pass.
            if (!editor.commit()) {
                Logger.error("BankCreditItem", "Clearing orphanedData failed:" + signedData);
            }
        }
    }

    /**
     * Builds a new list from every key in the file; the caller owns the list and it does not track
     * later edits.
     */
    ArrayList<StoredTransaction> loadFailedTransactionList() {
        Logger.info("BankCreditItem", "loadOrphanedDataList");
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        ArrayList<StoredTransaction> data = new ArrayList<StoredTransaction>();
        synchronized (this) {
            Map<String, ?> map = settings.getAll();
            for (String signedData : map.keySet()) {
                Logger.info("BankCreditItem", "loadOrphanedDataList - got one");
                StoredTransaction tx = new StoredTransaction();
                tx.signedData = signedData;
                tx.signature = settings.getString(signedData, null);
                // Only entries that have both a key and a value are returned; an entry with just
                // one of them is logged as broken and left in the file.
                if (tx.signedData != null && tx.signature != null) {
                    Logger.info("BankCreditItem", "loadOrphanedDataList - adding one");
                    data.add(tx);
                } else if (tx.signedData == null && tx.signature == null) {
                    Logger.info("BankCreditItem", "Stored orphanedData is blank");
                } else {
                    Logger.error("BankCreditItem", "Stored orphanedData is broken:" + tx);
                }
            }
        }
        return data;
    }

    /**
     * The received transaction is reported to analytics before the write. Storing the same
     * signedData again replaces its earlier signature, so each receipt is kept at most once.
     */
    public void storeFailedTransaction(String signedData, String signature, IBankAnalyticsManager analytics) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        analytics.reportMobaReceivedTxn();
        synchronized (this) {
            editor.putString(signedData, signature);
            Logger.info("BankCreditItem",
                    "Writing IAB signedData to device");
            if (!editor.commit()) {
                Logger.error("BankCreditItem", "Writing orphanedData failed:" + signedData + ":" + signature);
            }
        }
    }

}
