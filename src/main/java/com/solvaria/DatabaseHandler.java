/*
 * Wraps one SQLite database opened from the app's private storage and runs raw SQL strings against
 * it, either as statements with no result or as queries whose first column is read into a list of
 * integers, decimals or strings. Every method catches its own exceptions, writes them through
 * Logger.logException and returns null or nothing instead of throwing, so callers must check
 * results for null. The three list readers close their cursor in finally, while executeQuery hands
 * back an open cursor that the caller must close.
 */
package com.solvaria;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DatabaseHandler {
	
	private SQLiteDatabase database = null;
	
	public DatabaseHandler(Context context){
		
		try{
			// Opens read-write and creates the file if absent; if this throws, the field stays
			// null and each later call fails inside its own try, is logged and returns null.
			database = context.openOrCreateDatabase("MonitoDB.sqlite", SQLiteDatabase.OPEN_READWRITE, null);
			database.disableWriteAheadLogging();
		}catch(Exception exception) {
			Logger.logException("DBHandler In DBHandler", exception);
		}
	}
	
	public void executeNonQuery(String strQuery){		
		try{
			database.execSQL(strQuery);	
		}catch(Exception exception) {
			Logger.logException("DBHandler In fnExcecuteNonResultQuery", exception);
		}		
	}
	
	public Cursor executeQuery(String strQuery){		
		try {
			// The cursor is returned unread and unclosed, so closing it is the caller's job.
			return database.rawQuery(strQuery, null);			
		} catch (Exception exception) {
			Logger.logException("DBHandler In fnExecuteResultQuery", exception);	
			return null;
		}
	}
	
	public ArrayList<Integer> queryIntegers(String strQuery){		
		Cursor objCursor = null;
		try{
			ArrayList<Integer> arrlstIntegers = new ArrayList<Integer>();
			objCursor = database.rawQuery(strQuery, null);
			if(objCursor != null){
				while(objCursor.moveToNext()){					
					// Only column 0 of each row is read; extra columns are ignored and an empty
					// result gives an empty list, not null.
					arrlstIntegers.add(objCursor.getInt(0));				
				}
				return arrlstIntegers;
			}else{
				// Thrown only to reach the shared catch, so a null cursor is logged and returns
				// null like any other failure.
				throw new Exception("objCursor is null");
			}
		}catch (Exception exception) {
				Logger.logException("DBHandler In fnExecuteResultQuery", exception);	
				return null;		
		}finally{
			if(objCursor != null)
				objCursor.close();
		}
	}
	
	public ArrayList<BigDecimal> queryDecimals(String strQuery){		
		Cursor objCursor = null;
		try{
			ArrayList<BigDecimal> arrlstDecimals = new ArrayList<BigDecimal>();
			objCursor = database.rawQuery(strQuery, null);
			if(objCursor != null){
				while(objCursor.moveToNext()){					
					String strValue = objCursor.getString(0);
					// A SQL NULL becomes zero rather than being skipped; a non-numeric text such
					// as "abc" makes the BigDecimal constructor throw, and the whole list is
					// discarded for null.
					if(strValue == null)
						strValue = "0";
					arrlstDecimals.add(new BigDecimal(strValue));				
				}
				return arrlstDecimals;
			}else{
				throw new Exception("objCursor is null");
			}
		}catch (Exception exception) {
				Logger.logException("DBHandler In fnExecuteResultQuery", exception);	
				return null;		
		}finally{
			if(objCursor != null)
				objCursor.close();
		}
	}
	
	public ArrayList<String> queryStrings(String strQuery){		
		Cursor objCursor = null;
		try{
			ArrayList<String> arrlstStrings = new ArrayList<String>();
			objCursor = database.rawQuery(strQuery, null);
			if(objCursor != null){
				while(objCursor.moveToNext()){					
					arrlstStrings.add(objCursor.getString(0));				
				}
				return arrlstStrings;
				
			}else{
				throw new Exception("objCursor is null");
			}
		}catch (Exception exception) {
				Logger.logException("DBHandler In fnExecuteResultQuery", exception);	
				return null;		
		}finally{
			if(objCursor != null)
				objCursor.close();
		}
	}
		
	@Override
	protected void finalize() throws Throwable {
		// Closes the database when the handler is collected.
		database.close();
		super.finalize();
	}
	
}
