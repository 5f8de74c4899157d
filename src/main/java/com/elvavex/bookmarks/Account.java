package com.elvavex.bookmarks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One browser account read from the accounts provider; rootId stays null when the provider has no
 * root_id column.
 */
public class Account {
    public static Uri ACCOUNTS_URI = Uri.parse("content://com.android.browser/accounts");

    String name,
           type;
    Long   rootId;

    /***
     * Matches a rootId with an Account object
     * @param cr ContentResolver
     * @param folderId root folder id of the account
     * @return An Account that matches the rootId or an empty
     * Account if not found
     */
    public static Account get(ContentResolver cr, long folderId) {
        ArrayList<Account> accounts = Account.getAll(cr);
        Iterator<Account> iterator = accounts.iterator();
        Account account;

        while(iterator.hasNext()) {
            account = iterator.next();
            // Accounts without a rootId never match.
            if(account.rootId != null && account.rootId.longValue() == folderId) return account;
        }

        // No match gives an Account whose fields are all null, so toString prints "null null
        // id=null".
        return new Account();
    }

    /***
     * Gets an ArrayList with all the accounts owning bookmarks
     * @param cr ContentResolver
     * @return An ArrayList with Accounts, empty if none could be read
     */
    public static ArrayList<Account> getAll(ContentResolver cr) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        Account account;
        Cursor c = null;

        // Any failure, including a null cursor or a missing name or type column, ends reading and
        // returns the accounts collected so far.
        try {
            c            = cr.query(ACCOUNTS_URI, null, null, null, null);
            int INDEX_NAME = c.getColumnIndexOrThrow("account_name");
            int INDEX_TYPE = c.getColumnIndexOrThrow("account_type");
            // root_id is optional: getColumnIndex gives -1 when the column is absent, unlike the
            // OrThrow lookups above.
            int INDEX_ROOT = c.getColumnIndex("root_id");
            while(c.moveToNext()) {
                account       = new Account();
                account.name  = c.getString(INDEX_NAME);
                account.type  = c.getString(INDEX_TYPE);
                
                if(INDEX_ROOT >= 0)
                    account.rootId  = c.getLong(INDEX_ROOT);

                accounts.add(account);
            }
        }
        catch(Exception e) { }
        finally {
            if(c != null) c.close();
        }

        return accounts;
    }

    @Override
    public String toString() { return name + " " + type + " id=" + rootId; }
}
