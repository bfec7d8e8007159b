/*
 * Stand-in for the TalkingData game analytics SDK: the player's account. Each setter logs its value.
 */
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Setters store nothing: the instance keeps only its id, used just to label log lines.
 */
public class TDGAAccount {
    public enum AccountType {
        ANONYMOUS, REGISTERED, SINA_WEIBO, QQ, QQ_WEIBO, ND91,
        TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9, TYPE10
    }

    public enum Gender {
        UNKNOW, MALE, FEMALE
    }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    private void log(String what, Object value) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " " + what + " " + value);
    }

    public void setAccountType(AccountType type) {
        log("setAccountType", type);
    }

    public void setAccountName(String name) {
        log("setAccountName", name);
    }

    public void setLevel(int level) {
        log("setLevel", level);
    }

    public void setGender(Gender gender) {
        log("setGender", gender);
    }

    public void setAge(int age) {
        log("setAge", age);
    }

    public void setGameServer(String gameServer) {
        log("setGameServer", gameServer);
    }
}
