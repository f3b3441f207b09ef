/*
 * Parses a JSON config into a ConfigModel and merges user overrides into an existing model.
 * parseFile and parseString both go through parse, which reads the tree with Jackson, takes the
 * first projectId found anywhere in it, and hands each element of the values array to parseValue.
 * parseValue fills the model's value-name set, extras map and per-build-type value maps. parse
 * then records the built-in environments plus every build type it saw. Any failure surfaces as a
 * ConfigLoadingException carrying a cause code.
 */
package com.obdetro.debugbutton.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配置信息解析
 */
public class ConfigParser {

    public static final String ENV_DEV = "dev";
    public static final String ENV_BETA = "beta";
    public static final String ENV_PROD = "prod";

    private static final String PROJECT_ID_KEY = "projectId";
    private static final String VALUES_KEY = "values";
    private static final String KEY_KEY = "key";
    private static final String EXTRAS_KEY = "extras";
    private static final String KEY_TYPE_KEY = "keyType";

    /**
     * 解析文件
     *
     * @param file 配置的file
     */
    public static ConfigModel parseFile(File file) throws ConfigLoadingException {
        return parse(null, file);
    }

    public static ConfigModel parseString(String content) throws ConfigLoadingException {
        return parse(content, null);
    }

    /**
     * Exactly one source is used: a null content means the file is read.
     */
    private static ConfigModel parse(String content, File file) throws ConfigLoadingException {
        ObjectMapper paser = new ObjectMapper();
        JsonNode rootNode = null;
        try {
            if (content == null) {
                rootNode = paser.readTree(file);
            } else {
                rootNode = paser.readTree(content);
            }
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so malformed JSON and an unreadable file
            // both end here.
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.NOT_JSON_OBJECT, e.getMessage());
        }
        // findPath searches the whole tree, so a projectId nested at any depth is accepted, and
        // the first match wins.
        JsonNode projectIdNode = rootNode.findPath(PROJECT_ID_KEY);
        String projectId;
        // An object or array under projectId is rejected, as is a missing one.
        if (projectIdNode.isMissingNode() || !projectIdNode.isValueNode()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }
        projectId = projectIdNode.asText();
        if (projectId == null || projectId.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }
        ConfigModel configModel = new ConfigModel(projectId);


        // values must be a JSON array, and each element is handled by parseValue.
        JsonNode valuesNode = rootNode.findPath(VALUES_KEY);
        if (valuesNode.isMissingNode() || !valuesNode.isArray()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_VALUES);
        }
        Iterator<JsonNode> elements = valuesNode.elements();
        while (elements.hasNext()) {
            parseValue(configModel, elements.next());
        }

        // The built-in set always holds prod, beta and dev, plus every build type named by a
        // value, even one that no value uses.
        Set<String> buildTypeNameCollect = new HashSet<>();
        buildTypeNameCollect.add(ENV_PROD);
        buildTypeNameCollect.add(ENV_BETA);
        buildTypeNameCollect.add(ENV_DEV);
        for (String s : configModel.mBuildTypeNameAndValues.keySet()) {
            buildTypeNameCollect.add(s);
        }
        configModel.mBuildInType = Collections.unmodifiableSet(buildTypeNameCollect);
        return configModel;
    }


    private static void parseValue(ConfigModel configModel, JsonNode valueNode) throws ConfigLoadingException {

        Map<String, String> buildTypeNameAndValueMap = new HashMap<>();
        List<String> extras = null;
        String key = null;

        // Any element that is not an object has no fields, so it fails below with
        // VALUE_MISSING_KEY.
        Iterator<Map.Entry<String, JsonNode>> iterator = valueNode.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String entryKey = entry.getKey();
            JsonNode entryValue = entry.getValue();
            if (entryKey.equals(KEY_KEY)) {
                key = entryValue.asText();
            } else if (entryKey.equals(KEY_TYPE_KEY)) {
                //直接忽略
            } else if (entryKey.equals(EXTRAS_KEY)) {
                // Each element of extras is kept as text, in order.
                extras = new ArrayList<>();
                Iterator<JsonNode> elements = entryValue.elements();
                while (elements.hasNext()) {
                    extras.add(elements.next().asText());
                }
            } else {
                // Every other field names a build type. Example:
                // {"key":"host","dev":"a","prod":"b"} gives dev→{host:a} and prod→{host:b}.
                buildTypeNameAndValueMap.put(entryKey, entryValue.asText());
            }
        }
        // Checked only after all fields are read, so key may appear anywhere in the object.
        if (key == null || key.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.VALUE_MISSING_KEY);
        }
        // Value names must be unique across the whole file; a second "host" throws
        // REPEAT_VALUE_NAME.
        boolean uniq = configModel.mValueNames.add(key);
        if (!uniq) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.REPEAT_VALUE_NAME);
        }
        if (extras != null) {
            configModel.mValueNameAndExtraValue.put(key, extras);
        }
        // A build type's map is created on its first value, so a build type exists in the model
        // only if some value names it.
        for (Map.Entry<String, String> entry : buildTypeNameAndValueMap.entrySet()) {
            String buildTypeName = entry.getKey();
            String value = entry.getValue();
            Map<String, String> values = configModel.mBuildTypeNameAndValues.get(buildTypeName);
            if (values == null) {
                values = new HashMap<>();
                configModel.mBuildTypeNameAndValues.put(buildTypeName, values);
            }
            values.put(key, value);
        }
    }

    /**
     * 用于合并自定义的配置
     *
     * @param configModel     用于合并的配置信息
     * @param userDefineModel 用户自定义的配置信息
     */
    public static void mergeOverrides(ConfigModel configModel, Map<String, Map<String, String>> userDefineModel) {
        // Changes both arguments: userDefineModel is pruned in place and its maps are put into the
        // model.
        if (configModel == null || userDefineModel == null) {
            return;
        }
        Set<String> mValueNames = configModel.mValueNames;
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = userDefineModel.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = entryIterator.next();
            String buildTypeNameCustom = entry.getKey();
            // Build types the model already has are dropped from the overrides, so the parsed
            // values for them never change.
            if (!configModel.mBuildTypeNameAndValues.keySet().contains(buildTypeNameCustom)) {
                Map<String, String> value = entry.getValue();
                Iterator<Map.Entry<String, String>> iterator = value.entrySet().iterator();
                while (iterator.hasNext()) {
                    String inValue = iterator.next().getKey();
                    // Value names the file does not declare are removed. Example: with model build
                    // types {dev} and value names {host}, the overrides {dev:{host:x}, qa:{host:y,
                    // foo:z}} add only qa→{host:y}.
                    if (!mValueNames.contains(inValue)) {
                        iterator.remove();
                    }
                }
            } else {
                entryIterator.remove();
            }
        }
        // Adds the surviving override maps themselves, not copies.
        configModel.mBuildTypeNameAndValues.putAll(userDefineModel);
    }
}
