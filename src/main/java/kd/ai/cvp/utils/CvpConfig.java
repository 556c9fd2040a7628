/*
 * Holds one process-wide configuration, loaded once from cvp-config.properties on the classpath
 * when the class initialises. Each lookup checks the system property of the same key first and
 * falls back to the file, so a system property overrides the file without a reload. A missing file
 * leaves the properties empty.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.util.StringUtils;

/**
 * 视觉识别配置：读取 cvp-config.properties，同名的系统属性优先
 */
public class CvpConfig {

    private static final CvpConfig CURRENT = new CvpConfig();

    private final Properties properties = new Properties();

    private CvpConfig() {
        // An absent resource leaves the properties empty; a read error surfaces as
        // UncheckedIOException during class initialisation.
        try (InputStream in = CvpConfig.class.getResourceAsStream("/cvp-config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CvpConfig current() {
        return CURRENT;
    }

    private String get(String key) {
        // The system property is read on every call, so it takes effect even if it is set after
        // the file was loaded.
        return System.getProperty(key, properties.getProperty(key));
    }

    /**
     * 算法服务地址
     */
    public String getAlgoUrl() {
        return get("cvp.algo.url");
    }

    /**
     * 通用类预置模板编码
     */
    public String[] getCvpCommonTemplates() {
        String templates = get("cvp.common.templates");
        // No value gives an empty array; entries are not trimmed, so a, b yields a and a space
        // followed by b.
        return StringUtils.isEmpty(templates) ? new String[0] : templates.split(",");
    }
}
