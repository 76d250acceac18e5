/*
 * Lists the five light modes LightManager.openLight can switch on, each carrying a Chinese display
 * name returned by getChineseName.
 */
package com.garnetro.serialportlibrary.control;

public enum LightType {
    WHITE_LIGHT("白光"),
    NEGATIVE_BIAS("负偏"),
    POSITIVE_BIAS("正偏"),
    WOODS_LAMP("伍氏"),
    UV("紫外线")

    ;
    private final String chineseName;

    LightType(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getChineseName() {
        return chineseName;
    }
}
