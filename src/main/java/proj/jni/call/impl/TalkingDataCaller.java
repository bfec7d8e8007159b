/*
 * Forwards game analytics events, sent as JSON text, to the TDGA classes. There is one IJniCall
 * class per event: it reads the named fields, converts the numeric ones, and calls TDGAMission,
 * TDGAVirtualCurrency, TDGAItem or TDGAAccount. Account attributes go through the static s_account
 * that CAccount sets, so CAccount has to run first; until then the server, age, gender, level,
 * name and type handlers only log a warning. Every handler returns an empty string. A
 * JSONException from bad text or a missing field is caught and printed, and that event is not
 * sent.
 */
package proj.jni.call.impl;

import android.content.Context;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAAccount.AccountType;
import com.tendcloud.tenddata.TDGAAccount.Gender;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;

import org.json.JSONException;
import org.json.JSONObject;

import proj.jni.call.IJniCall;

public class TalkingDataCaller
{
	// ==============================================================================================================
	static final int TALKING_DATA_BASE = 800;

	/**
	 * Each id is 800 plus an offset: account ids run from 801 (ACCOUNT) to 807 (GAME_SERVER),
	 * charge and item events from 808 to 812, and mission events from 813 to 815.
	 */
	public static final int ACCOUNT = TALKING_DATA_BASE + 1;
	public static final int ACCOUNT_TYPE = TALKING_DATA_BASE + 2;
	public static final int ACCOUNT_NAME = TALKING_DATA_BASE + 3;
	public static final int LEVEL = TALKING_DATA_BASE + 4;
	public static final int GENDER = TALKING_DATA_BASE + 5;
	public static final int AGE = TALKING_DATA_BASE + 6;
	public static final int GAME_SERVER = TALKING_DATA_BASE + 7;
	
	public static final int CHARGE_REQUEST = TALKING_DATA_BASE + 8;
	public static final int CHARGE_SUCCESS = TALKING_DATA_BASE + 9;
	public static final int REWARD = TALKING_DATA_BASE + 10;
	public static final int PURCHASE = TALKING_DATA_BASE + 11;
	public static final int USE = TALKING_DATA_BASE + 12;

	public static final int TASK_BEGIN = TALKING_DATA_BASE + 13;
	public static final int TASK_COMPLETE = TALKING_DATA_BASE + 14;
	public static final int TASK_FAILED = TALKING_DATA_BASE + 15;
	
	// ==============================================================================================================
	public static class CTaskFailed implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				// Both missionId and cause are required. getString also accepts a JSON number and
				// returns its text form, so {"missionId": 7} gives "7".
				JSONObject params = new JSONObject(_strJosnInfo);
				String strMissionID = params.getString("missionId");
				String strFailedCause = params.getString("cause");
				TDGAMission.onFailed(strMissionID, strFailedCause);
			} 
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================
	public static class CTaskComplete implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				// A missing missionId throws JSONException before onCompleted, so no completion is
				// reported.
				String strMissionID = new JSONObject(_strJosnInfo).getString("missionId");

				TDGAMission.onCompleted(strMissionID);
			}
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();

			}
			return s_strEmpty;
		}
	}	
	
	// ==============================================================================================================
	public static class CTaskBegin implements IJniCall
	{

		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				// Only missionId is read, and any other fields in the JSON are ignored.
				String strMissionID = new JSONObject(_strJosnInfo).getString("missionId");
				TDGAMission.onBegin(strMissionID);
			}
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================
	public static class CReward implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try 
			{
				JSONObject params = new JSONObject(_strJosnInfo);
				String strVituralCurrentcyAmount = params.getString("virtualCurrencyAmount");
				// The amount arrives as text and is parsed here, so "12.5" gives 12.5. A
				// non-numeric value throws NumberFormatException, which the JSONException catch
				// below does not handle, so it leaves doCall.
				double fVirtualCurrencyAmount = Double.valueOf(strVituralCurrentcyAmount);

				String strReason = params.getString("reason");
				
				TDGAVirtualCurrency.onReward(fVirtualCurrencyAmount, strReason);
			} 
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	public static class CUse implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try 
			{
				JSONObject params = new JSONObject(_strJosnInfo);
				String strItem = params.getString("item");
				String strItemCount = params.getString("itemNumber");
				// Integer.valueOf parses the count, so "3" gives 3. A decimal such as "3.0" throws
				// NumberFormatException, which passes the catch below.
				int iItemCount = Integer.valueOf(strItemCount);
				
				TDGAItem.onUse(strItem, iItemCount);
			} 
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}

	// ==============================================================================================================	
	public static class CPurchase implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try 
			{
				JSONObject params = new JSONObject(_strJosnInfo);
				String strItem = params.getString("item");
				String strItemCount = params.getString("itemNumber");
				// Count and price are both parsed as int. For example, item "gem" with itemNumber
				// "2" and priceInVirtualCurrency "50" reports onPurchase("gem", 2, 50).
				int iItemCount = Integer.valueOf(strItemCount);
				
				String strPriceInVirtualCurrency = params.getString("priceInVirtualCurrency");
				int iPriceInVirtualCurrency = Integer.valueOf(strPriceInVirtualCurrency);
				
				TDGAItem.onPurchase(strItem, iItemCount, iPriceInVirtualCurrency);
			} 
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}	
	
	// ==============================================================================================================	
	public static class CChargeSuccess implements IJniCall 
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				// Unlike CChargeRequest, this handler reads only orderId and ignores every other
				// field.
				String strOrderID = new JSONObject(_strJosnInfo).getString("orderId");
				TDGAVirtualCurrency.onChargeSuccess(strOrderID);

			}
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}

	// ==============================================================================================================	
	public static class CChargeRequest implements IJniCall 
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				// All six fields are required: a missing one throws JSONException before
				// onChargeRequest, so nothing about the request is reported.
				JSONObject params = new JSONObject(_strJosnInfo);
				String strOrderID = params.getString("orderId");
				String strIAPID = params.getString("iapId");
				
				String strCurrentcyAmout = params.getString("currencyAmount");
				// currencyAmount and virtualCurrencyAmount are parsed as doubles, so "6" gives
				// 6.0, while currencyType and paymentType stay as text.
				double fCurrentAcount = Double.valueOf(strCurrentcyAmout);
				
				String strCurrentType = params.getString("currencyType");
				
				String strVirtualCurrentcyAmout = params.getString("virtualCurrencyAmount");
				double fVirtualCurrentAmount = Double.valueOf(strVirtualCurrentcyAmout);
				
				String strPaymentType = params.getString("paymentType");
				
				// The values are passed in this order: orderId, iapId, currencyAmount,
				// currencyType, virtualCurrencyAmount, paymentType.
				TDGAVirtualCurrency.onChargeRequest(strOrderID, 
													   strIAPID, 
													   fCurrentAcount, 
													   strCurrentType, 
													   fVirtualCurrentAmount, 
													   strPaymentType);
			}
			catch (JSONException e)
			{
				Log.w("tddata", "json param error.");
				e.printStackTrace();
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	public static class CGameServer implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			// s_account stays null until CAccount succeeds, so a server sent before that is only
			// logged; it is neither stored nor queued.
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");
			} 
			else
			{
				try
				{
					String strGameServer = new JSONObject(_strJosnInfo).getString("gameServer");
					s_account.setGameServer(strGameServer);
				} 
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();
				}
			}
			return s_strEmpty;
		}
	}

	// ==============================================================================================================	
	public static class CAge implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");
			} 
			else
			{
				try 
				{
					String strAge = new JSONObject(_strJosnInfo).getString("age");
					// age has to be an integer string such as "25", which Integer.valueOf turns
					// into 25.
					int iAge = Integer.valueOf(strAge);
					s_account.setAge(iAge);
				}
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();
				}
			}
			
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	public static class CGender implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");	
			}
			else
			{
				try
				{
					String strGender = new JSONObject(_strJosnInfo).getString("gender");
					// The gender code goes through getGender, so 1 gives MALE, 2 gives FEMALE, and
					// 0 or any other number gives UNKNOW.
					TDGAAccount.Gender genderType = getGender(Integer.valueOf(strGender));
					s_account.setGender(genderType);	
				}
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();
				}
			}
			return s_strEmpty;
		}
	}

	// ==============================================================================================================	
	public static class CLevel implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			// The null check sits outside the try, so a missing account is reported before the
			// JSON is parsed at all.
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");
			}
			else
			{
				try
				{
					String strLevel = new JSONObject(_strJosnInfo).getString("level");
					// level is parsed as int, so "10" gives 10 and a non-integer text throws
					// NumberFormatException past the catch.
					int iLevel = Integer.valueOf(strLevel);
					s_account.setLevel(iLevel);
				}
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();
				}
			}
			return s_strEmpty;
		}
	}

	// ==============================================================================================================	
	public static class CAccountName implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");
			}
			else
			{
				try
				{
					// accountName is passed through as text with no conversion.
					String strAccountName = new JSONObject(_strJosnInfo).getString("accountName");
					s_account.setAccountName(strAccountName);
				}
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();

				}
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	public static class CAccountType implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			if (s_account == null)
			{
				Log.w("tddata", "s_account havn't init.");	
			}
			else
			{
				try
				{
					String strAccountType = new JSONObject(_strJosnInfo).getString("accountType");
					// The type code is mapped by getAccountType, so "3" gives QQ and "8" falls
					// back to ANONYMOUS.
					TDGAAccount.AccountType accountType = getAccountType(Integer.valueOf(strAccountType));
					s_account.setAccountType(accountType);
				}
				catch (JSONException e)
				{
					Log.w("tddata", "json param error.");
					e.printStackTrace();
				}
			}
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	public static class CAccount implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			try
			{
				String strAccount = new JSONObject(_strJosnInfo).getString("accountId");
				// Sets the shared s_account that the attribute handlers need. Calling it again
				// replaces the account with the one returned for the new id.
				s_account = TDGAAccount.setAccount(strAccount);
			} 
			catch (JSONException e)
			{
				// On a JSON error only the stack trace is printed, without the tddata warning the
				// other handlers log, and any earlier s_account is kept.
				e.printStackTrace();
			}
			
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================================	
	// ==============================================================================================================	
	// ==============================================================================================================
	protected static AccountType getAccountType(int _iValue)
	{
		// Maps the integer account code to an AccountType. Codes 0 to 5 map to the named types and
		// 11 to 20 map to TYPE1 through TYPE10; 6 to 10, negatives and all other values reach the
		// default, so this never returns null.
		AccountType accountType = null;
		switch (_iValue)
		{
		case 0:
			accountType = TDGAAccount.AccountType.ANONYMOUS;
			break;
		case 1:
			accountType = TDGAAccount.AccountType.REGISTERED;
			break;
		case 2:
			accountType = TDGAAccount.AccountType.SINA_WEIBO;
			break;
		case 3:
			accountType = TDGAAccount.AccountType.QQ;
			break;
		case 4:
			accountType = TDGAAccount.AccountType.QQ_WEIBO;
			break;
		case 5:
			accountType = TDGAAccount.AccountType.ND91;
			break;
		case 11:
			accountType = TDGAAccount.AccountType.TYPE1;
			break;
		case 12:
			accountType = TDGAAccount.AccountType.TYPE2;
			break;
		case 13:
			accountType = TDGAAccount.AccountType.TYPE3;
			break;
		case 14:
			accountType = TDGAAccount.AccountType.TYPE4;
			break;
		case 15:
			accountType = TDGAAccount.AccountType.TYPE5;
			break;
		case 16:
			accountType = TDGAAccount.AccountType.TYPE6;
			break;
		case 17:
			accountType = TDGAAccount.AccountType.TYPE7;
			break;
		case 18:
			accountType = TDGAAccount.AccountType.TYPE8;
			break;
		case 19:
			accountType = TDGAAccount.AccountType.TYPE9;
			break;
		case 20:
			accountType = TDGAAccount.AccountType.TYPE10;
			break;
		// Unknown codes become ANONYMOUS, so 9 or -1 both give ANONYMOUS.
		default:
			accountType = TDGAAccount.AccountType.ANONYMOUS;
		}
		
		return accountType;
	}
	
	// ==============================================================================================================
	protected static Gender getGender(int _iValue)
	{
		// Maps 0 to UNKNOW, 1 to MALE and 2 to FEMALE. The default also gives UNKNOW, so an input
		// such as 5 never yields null.
		Gender genderType = null;
		switch (_iValue)
		{
		case 0:
			genderType = TDGAAccount.Gender.UNKNOW;
			break;
		case 1:
			genderType = TDGAAccount.Gender.MALE;
			break;
		case 2:
			genderType = TDGAAccount.Gender.FEMALE;
			break;
		default:
			genderType = TDGAAccount.Gender.UNKNOW;
		}
		return genderType;
	}
	
	
	// ==============================================================================================================
	private static final String s_strEmpty = "";
	/**
	 * Shared account handle that is null until CAccount runs, then read by CGameServer, CAge,
	 * CGender, CLevel, CAccountName and CAccountType. Because it is static, it persists across
	 * calls for the life of the class.
	 */
	private static TDGAAccount s_account = null;
}
