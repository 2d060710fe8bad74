/*
 * Keeps one process-wide instance of the state passed between screens: the chosen game and team,
 * own and opposing lineups with temporary copies, the starter count, and raw JSON text for the
 * profile, web info, matches and scores. A screen stores a value through a setter and a later
 * screen reads it through the matching getter; each field simply holds the last reference set.
 * Several setters also log the new value at debug level before storing it.
 */
package com.briberel.score.soccerscore;

import android.util.Log;

import org.json.JSONArray;

/**
 * Activity間のデータ引継ぎ用クラス。
 */
public class DataHolder {
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    static DataHolder _instance = null;

    /**
     * An empty game id and a team id of -1 mean nothing is chosen yet; -1 is also the value
     * HomeMenuActivity uses as INVALID.
     */
    String game_id = "";
    int team_id = -1;
    String team_name = "";
    String team_abbr="";
    JSONArray lineups ;                 // スタメン及び代替選手リスト(JSONArray)
    JSONArray lineups_temporary;                 // 仮の選手リスト
    JSONArray opposition_lineups ;                  //相手情報
    JSONArray opposition_lineups_temporary;
    /**
     * Defaults to 11 until setStarters runs; being an Integer, it can also be set to null.
     */
    Integer starters = 11;                   // スタメン選手数
    String user_profile = "";
    String web_info = "";
    String match_list = "";
    String score_list = "";
    /**
     * Written by setToogleStatus and read by getToggleStatus; it starts at 0, the int default.
     */
    int toogle_status;
    JSONArray myTeamMember;                 //自チームスタメン選手リスト(JSONArray)
    JSONArray oppTeamMember;                  //相手選手情報

    public static DataHolder getInstance() {
        if (_instance == null) {
            _instance = new DataHolder();
        }
        return _instance;
    }

    public void setGameId(String data) {
        Log.d("call@setGameId:", "**************");
        Log.d("data:", String.valueOf(data));
        game_id = data;
    }

    public String getGameId() {
        return game_id;
    }

    public void setTeamId(int data) {
        team_id = data;
    }

    public int getTeamId() {
        return team_id;
    }

    public void setTeamName(String data) {
        Log.d("call@setTeamName:", "**************");
        Log.d("data:", String.valueOf(data));
        team_name = data;
    }

    public String getTeamName() {
        return team_name;
    }
    public void setTeamAbbr(String data) {
        team_abbr = data;
    }

    public String getTeamAbbr() {
        return team_abbr;
    }

    /**
     * isOpposition picks the slot: true writes opposition_lineups and false writes lineups. The
     * array reference itself is stored, so later changes the caller makes to it show through the
     * getter.
     */
    public void setLineups(JSONArray data,boolean isOpposition) {
        if(isOpposition){
            opposition_lineups = data;
        }else {
            lineups = data;
        }
    }

    public JSONArray getLineups(boolean isOpposition) {
        if(isOpposition){
            return opposition_lineups;
        }else {
            return lineups;
        }
    }

    public void setStarters(Integer data) {
        starters = data;
    }


    public Integer getStarters() {
        return starters;
    }


    public void setUserProfile(String data) {
        Log.d("call@setUserProfile:", "**************");
        Log.d("data:", String.valueOf(data));
        user_profile = data;
    }

    public String getUserProfile() {
        return user_profile;
    }

    public void setWebInfo(String data) {
        Log.d("call@setWebInfo:", "**************");
        Log.d("data:", String.valueOf(data));
        web_info = data;
    }

    public String getWebInfo() {
        return web_info;
    }

    public void setMatchList(String data) {
        Log.d("call@setMatchList:", "**************");
        Log.d("data:", String.valueOf(data));
        match_list = data;
    }

    public String getMatchList() {
        return match_list;
    }

    public void setToogleStatus(int data) {
        Log.d("call@setToogleStatus:", "**************");
        Log.d("data:", String.valueOf(data));
        toogle_status = data;
    }

    public int getToggleStatus() {
        return toogle_status;
    }

    public void setMyTeamMember(JSONArray data) {
        myTeamMember = data;
    }

    public JSONArray getMyTeamMember() {
        return myTeamMember;
    }

    public void setOppTeamMember(JSONArray data) {
        oppTeamMember = data;
    }

    public JSONArray getOppTeamMember() {
        return oppTeamMember;
    }

    /**
     * Follows the same true/false rule as setLineups, but for the temporary lists, which are kept
     * apart from the main lineups.
     */
    public void setLineupsTemporary(JSONArray data,boolean isOpposition) {
        if(isOpposition){
            opposition_lineups_temporary = data;
        }else {
            lineups_temporary = data;
        }
    }

    public JSONArray getLineupsTemporary(boolean isOpposition) {
        if(isOpposition){
            return opposition_lineups_temporary;
        }else {
            return lineups_temporary;
        }
    }

    public void setScoreList(String data) {
        Log.d("call@setMatchList:", "**************");
        Log.d("data:", String.valueOf(data));
        score_list = data;
    }
    public String getScoreList() {
        return score_list;
    }
}
