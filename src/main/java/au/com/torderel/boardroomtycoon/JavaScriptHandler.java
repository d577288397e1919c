package au.com.torderel.boardroomtycoon;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

class JavaScriptHandler {
    MainActivity m_parentActivity;

    public JavaScriptHandler(MainActivity parent){
        m_parentActivity = parent;
    }

    @JavascriptInterface
    public String backchat(String name, String args){
        try{
            // The args string must parse as a JSON array; otherwise construction throws and the
            // catch returns "".
            return m_parentActivity.backchat(name, new JSONArray(args));
        }catch(Exception e){
            e.printStackTrace();
        }
        // Any exception, including a parse failure, yields an empty string to the page instead of
        // propagating.
        return "";
    }
}
