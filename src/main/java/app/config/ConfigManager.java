/*
 * Keeps two key-value maps in one process-wide instance; each is loaded when the instance is
 * constructed and written back only by save. The map chosen with isTemp true lives in a file at
 * FileUtils.getRootDir() + "/.conf/.config". The other lives in the app's private
 * SharedPreferences under the key ".config". Both are stored as JSON passed through
 * TripleDesCipher. The static get, put, remove and save all act on the first instance constructed,
 * so one must be built before they are called. Put and remove change only memory until save runs
 * for that map.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import app.util.AppUtils;
import app.brabevik.codec.TripleDesCipher;
import app.fileutil.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
    public static ConfigManager instance;
    public SharedPreferences prefs;
    public Map persistedValues;
    public Map memoryValues;
    public static Context appContext;
    public static Map temporaryValues = new HashMap();
    public ConfigManager(Context context) {
        
        memoryValues = new HashMap();
        persistedValues = new HashMap();
        appContext = context;
        // Only the first ConfigManager becomes the shared instance; later ones still load their
        // own maps, but the static methods never read them.
        if(instance==null)
            instance = this;
        prefs = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        try {
            String fpath = FileUtils.getRootDir() + "/.conf";
            String fname = fpath + "/.config";
            String cfgString = FileUtils.readFile(fname);
            Map _map = null;
            if(!AppUtils.isBlank(cfgString)) {
                try {
                    _map = JSON.parseObject(TripleDesCipher.decrypt(cfgString),HashMap.class);
                }catch (Exception e){
                    e.getMessage();}
                // A blank file, or one that fails to decrypt or parse, leaves the map empty rather
                // than stopping the constructor.
                if(_map != null) {
                    memoryValues = _map;

                }
            }
            cfgString = prefs.getString(instance.getConfigName(),"");
            if(!AppUtils.isBlank(cfgString)) {
                // Unlike the file branch, a failure here goes to the outer catch and leaves
                // persistedValues as the empty map created above.
                _map = JSON.parseObject(TripleDesCipher.decrypt(cfgString),HashMap.class);
                if(_map != null) {
                    persistedValues = _map;
                }
            }
        }catch (Exception e){
            e.getMessage();}




    }
    private String getConfigName() {
        return ".config";
    }
    public static Object get(boolean isTemp,String key) {
        if(isTemp) {
            return instance.memoryValues.get(key);
        }else
            return  instance.persistedValues.get(key);
    }
    public static void put(boolean isTemp,String key,Object value) {
        if(isTemp) {
            instance.memoryValues.put(key,value);
        }else
            instance.persistedValues.put(key, value);
    }
    public static void remove(boolean isTemp,String key) {
        if(isTemp) {
            instance.memoryValues.remove(key);
        }else
            instance.persistedValues.remove(key);
    }
    // 强制保存
    public static void save(boolean isTemp) {
        try {
            if (isTemp) {
                String fpath = FileUtils.getRootDir() + "/.conf";
                String fname = fpath + "/" + instance.getConfigName();
                String jsonStr = TripleDesCipher.encrypt(JSON.toJSONString(instance.memoryValues));
                FileUtils.writeFile(fname, jsonStr);
            } else {
                SharedPreferences.Editor ed = instance.prefs.edit();
                ed.putString(instance.getConfigName(), TripleDesCipher.encrypt(JSON.toJSONString(instance.persistedValues)));
                ed.commit();
            }
        }catch (Exception e){
            e.getMessage();}
    }

}
