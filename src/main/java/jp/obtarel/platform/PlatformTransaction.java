/*
 * Wraps an SDK Transaction produced by PlatformProxy.continueTransaction or cancelTransaction.
 * getId reads it through the wrapped object.
 */
package jp.obtarel.platform;

import com.ralnevan.global.android.bank.Transaction;

public class PlatformTransaction
{
    public Transaction Transaction = null;
	
    public PlatformTransaction(Transaction transaction)
    {
        this.Transaction = transaction;
    }
	
    public String getId()
    {
        return Transaction.getId();
    }
}
