/*
 * Runs a sequence of activities as one flow, where each step passes its result map on and the last
 * step reports the whole list. A step calls proceedChain when it is done; the remaining steps
 * travel in the intent as a chains ItemList or a comma-separated chainList string, and the results
 * so far as a results ItemList. MainApplication.dispatchResult delivers the outcome, keyed by the
 * class of the step that ends the flow.
 */
package com.norrano.skin.ui.activity;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.ui.MainApplication;

import app.model.ItemList;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseChainActivity extends BaseActivity {
    public final static String TAG = BaseChainActivity.class.getName();
    /**
     * Step classes whose result maps get a source name under src; getSourceName returns null for
     * classes not listed.
     */
    public static Map<Class, String> classNames = new HashMap<>();

    static {
        classNames.put(CameraActivity.class, "faceDetector");
    }

    public static String getSourceName(Class key) {
        return classNames.get(key);
    }

    /**
     * Starts the next activity of the chain with the results collected so far,
     * or dispatches the results when the chain is finished or cancelled.
     *
     * @param resultCode
     */
    public synchronized void proceedChain(int resultCode, Map results) {
        try {
            String values = JSON.toJSONString(results);

            Intent intent = getIntent();


            List<String> chainList = new ArrayList<String>();
            ItemList chains = (ItemList)intent.getSerializableExtra("chains");
            // A non-blank chainList string takes precedence over the chains extra and is split on
            // commas into step entries.
            String chainListExtra = intent.getStringExtra("chainList");
            if (!AppUtils.isBlank(chainListExtra)) {
                chainList.addAll(Arrays.asList(chainListExtra.split(",")));
                chains = new ItemList(chainList);
            }

            // When there is no chain, or when the step was cancelled, only this step's own map is
            // dispatched, not the accumulated list.
            if (chains == null) {
                ((MainApplication) getApplication()).dispatchResult(this.getClass(), resultCode, results);
                finish();
                return;
            }

            if (resultCode == RESULT_CANCELED) {
                ((MainApplication) getApplication()).dispatchResult(this.getClass(), resultCode, results);
                finish();
                return;
            }

            if (chains.items != null) {
                chainList = (ArrayList) chains.items;
            }

            List<Object> listObj = new ArrayList<Object>();
            if (intent.getSerializableExtra("results") != null) {
                listObj = (ArrayList) ((ItemList) intent.getSerializableExtra("results")).items;
            }
            if (results != null && classNames.get(getClass()) != null) {
                results.put("src", classNames.get(getClass()));
            }
            // A null results map is still appended, as a null entry.
            listObj.add(results);
            if (chainList.size() > 0) {
                // Each entry is a class name, optionally followed by ? and a query; for example
                // a.B?x=1 starts a.B with the string extra x set to 1, and the entry is removed
                // from the list passed on.
                String[] listKeys = chainList.get(0).split("\\?");
                Class clazz = Class.forName(listKeys[0]);
                chainList.remove(0);
                chains.items = chainList;

                Intent nextIntent = new Intent(BaseChainActivity.this, clazz);
                nextIntent.putExtra("chains", chains);
                nextIntent.putExtra("results", new ItemList(listObj));
                if (listKeys.length > 1) {
                    HashMap<String, String> qs = (HashMap<String, String>) AppUtils.parseQuery(listKeys[1]);
                    for (Map.Entry<String, String> entry : qs.entrySet()) {
                        nextIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                }

                startActivity(nextIntent);
                finish();
            } else {
                ((MainApplication) getApplication()).dispatchResult(this.getClass(), resultCode, listObj);
                finish();
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // a step that cannot be started ends the chain as cancelled
            ((MainApplication) getApplication()).dispatchResult(this.getClass(), RESULT_CANCELED, results);
            finish();
        }
    }
}
