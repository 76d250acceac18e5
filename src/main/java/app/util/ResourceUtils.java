/*
 * Finds Android resource ids by name through reflection on the generated R.string and R.drawable
 * classes, and turns string names into text. A failed lookup returns -1 for an id and null for a
 * string instead of throwing.
 */
package app.util;

import android.content.Context;

import com.norrano.skin.R;

import java.lang.reflect.Field;

/**
 * 资源工具类.
 */
public final class ResourceUtils {

  /**
   * 根据资源名称返回对应的字符串.
   * 
   * @param context 上下文对象
   * @param name 字符串名称
   * 
   * @return 字符串
   */
  public static String getStringByName(Context context, String name) {

    if (context == null) {

      return null;
    }

    try {

      // An unknown name yields id -1, which makes getString throw; the catch below turns that into
      // null.
      return context.getResources().getString(getStringId(name));
    } catch (Exception e) {
      e.getMessage();
    }
    return null;
  }

  /**
   * 根据资源名称返回对应的字符串的id.
   * 
   * @param name 字符串名称
   * 
   * @return 字符串id
   */
  public static int getStringId(String name) {

    int stringId = -1;
    try {

      Field id = R.string.class.getDeclaredField(name);
      // For a static field, getInt ignores its argument, so passing the Field object itself works.
      stringId = id.getInt(id);
    } catch (Exception e) {
      e.getMessage();
    }
    return stringId;
  }

  /**
   * 根据资源名称返回对应的图片的id.
   * 
   * @param name 图片资源名称
   * 
   * @return 图片id
   */
  public static int getDrawableId(String name) {

    int drawableId = -1;
    try {

      Field id = R.drawable.class.getDeclaredField(name);
      drawableId = id.getInt(id);
    } catch (Exception e) {
      e.getMessage();
    }
    return drawableId;
  }
}
