/*
 * Pairs each function ID with an IJniCall class and creates one shared handler instance per
 * constant, using the class's no-argument constructor when the enum initializes. CCallAndroid
 * copies the ID-to-handler pairs into its lookup map in declaration order.
 */
package proj.jni.call;

import proj.jni.call.impl.GameCommonCaller;
import proj.jni.call.impl.LuaLogCaller;
import proj.jni.call.impl.TalkingDataCaller;

public enum JniCallers {
	LogError(2, LuaLogCaller.class),

	ScreenLook(301, GameCommonCaller.CScrrenLook.class),
	ScanFile(302, GameCommonCaller.CScanFile.class),

	TDAccount(801, TalkingDataCaller.CAccount.class),
	TDAccountType(802, TalkingDataCaller.CAccountType.class),
	TDAccountName(803, TalkingDataCaller.CAccountName.class),
	TDLevel(804, TalkingDataCaller.CLevel.class),
	TDGender(805, TalkingDataCaller.CGender.class),
	TDAge(806, TalkingDataCaller.CAge.class),
	TDGameServer(807, TalkingDataCaller.CGameServer.class),
	TDChargeRequest(808, TalkingDataCaller.CChargeRequest.class),
	TDChargeSuccess(809, TalkingDataCaller.CChargeSuccess.class),
	TDReward(810, TalkingDataCaller.CReward.class),
	TDPurchase(811, TalkingDataCaller.CPurchase.class),
	TDUse(812, TalkingDataCaller.CUse.class),
	TDTaskBegin(813, TalkingDataCaller.CTaskBegin.class),
	TDTaskComplete(814, TalkingDataCaller.CTaskComplete.class),
	/**
	 * IDs must stay unique: with a duplicate, the later constant's handler replaces the earlier
	 * one in CCallAndroid's HashMap.
	 */
	TDTaskFailed(815, TalkingDataCaller.CTaskFailed.class);

	private int funcID;
	private Class<? extends IJniCall> clazz;
	private IJniCall jniCall;

	private JniCallers(int funcID, Class<? extends IJniCall> clazz) {
		this.funcID = funcID;
		this.clazz = clazz;

		try {
			// This requires an accessible no-argument constructor; on InstantiationException or
			// IllegalAccessException, only a stack trace is printed and jniCall stays null.
			this.jniCall = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public int getFuncID() {
		return funcID;
	}

	public Class<? extends IJniCall> getClazz() {
		return clazz;
	}

	public IJniCall getCaller() {
		return jniCall;
	}
}
