package com.valmevio.rn.interafce;

/**
 * Supplies the release and test version numbers as plain ints.
 */
public interface IVersionRepository {
    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public int getVersion();

    /**
     * 获取测试版本号
     */
    public int getTest();
}
