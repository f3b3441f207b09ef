/*
 * Turns a JSON config, read with Jackson from a file or a string, into a ConfigModel, and merges
 * extra build-type values into an existing model. Both public parse methods share one private
 * parser. It locates projectId and the values array, hands each array element to
 * parseConfigValues, then freezes the set of known build types. Each element adds one value name
 * and, for each build type, the string that name takes. Every malformed input ends in a
 * ConfigLoadingException whose cause names the rule that failed.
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
 * 读取本地内部json配置文件
 * 1. projectId
 * 2. Config Object
 */
@SuppressWarnings("WeakerAccess")
public class ConfigLoader {

    /**
     * These are the JSON field names the parser reads; any other field in a value element is taken
     * as a build-type name.
     */
    private static final String PROJECT_ID = "projectId";

    private static final String VALUES = "values";

    private static final String VALUE_KEY_TYPE = "keyType";

    private static final String VALUE_KEY = "key";

    private static final String VALUE_EXTRA_ARRAY = "extras";

    /**
     * These three build types are always in mBuildInType, even when no value defines them.
     */
    public static final String DEFAULT_ENV_PRODUCT = "prod";

    public static final String DEFAULT_ENV_BETA = "beta";

    public static final String DEFAULT_ENV_DEBUG = "dev";

    public static ConfigModel parseConfigJson(File file) throws ConfigLoadingException {
        return parseConfigJson(null, file);
    }

    public static ConfigModel parseConfigJson(String json) throws ConfigLoadingException {
        return parseConfigJson(json, null);
    }

    /**
     * A null json means the file is read; otherwise the file argument is ignored.
     */
    private static ConfigModel parseConfigJson(String json, File file) throws ConfigLoadingException {
        JsonNode rootNode;
        //读取json到内存，为后续递归解析做准备
        try {
            if (json == null) {
                rootNode = new ObjectMapper().readTree(file);
            } else {
                rootNode = new ObjectMapper().readTree(json);
            }
        } catch (IOException e) {
            // Any read or syntax failure, including a missing file, is reported as NOT_JSON_OBJECT
            // with the underlying message.
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.NOT_JSON_OBJECT, e.getMessage());
        }
        //读取并解析 projectId
        JsonNode projectIDPath = rootNode.findPath(PROJECT_ID);
        // findPath searches the whole tree and returns the first field named projectId at any
        // depth, so a nested one is accepted. Objects and arrays are rejected, while numbers and
        // booleans become text; for example, 42 becomes "42".
        if (projectIDPath.isMissingNode() || !projectIDPath.isValueNode()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }
        String projectID = projectIDPath.asText();
        if (projectID == null || projectID.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_PROJECT_ID);
        }
        //读取并解析 Config Object
        ConfigModel configModel = new ConfigModel(projectID);
        // Like projectId, values may be found at any depth. It must be an array, and an empty
        // array gives a model with no value names.
        JsonNode valuesNode = rootNode.findPath(VALUES);
        if (valuesNode.isMissingNode() || !valuesNode.isArray()) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.MISSING_VALUES);
        }
        Iterator<JsonNode> valuesIterator = valuesNode.elements();
        while (valuesIterator.hasNext()) {
            JsonNode singleValueNode = valuesIterator.next();
            parseConfigValues(configModel, singleValueNode);
        }
        // For example, value fields prod, dev and qa yield the set {prod, beta, dev, qa}; wrapping
        // it unmodifiable stops later code from changing it.
        Set<String> buildInConfigType = new HashSet<>();
        buildInConfigType.add(DEFAULT_ENV_PRODUCT);
        buildInConfigType.add(DEFAULT_ENV_BETA);
        buildInConfigType.add(DEFAULT_ENV_DEBUG);
        for (String buildType : configModel.mBuildTypeNameAndValues.keySet()) {
            buildInConfigType.add(buildType);
        }
        configModel.mBuildInType = Collections.unmodifiableSet(buildInConfigType);
        return configModel;
    }

    /**
     * For example, {"key":"host","prod":"a","dev":"b","extras":["c"]} adds host to mValueNames and
     * [c] as its extras. It also maps host to a under prod and to b under dev.
     */
    private static void parseConfigValues(ConfigModel configModel, JsonNode singleValueNode) throws ConfigLoadingException {
        String valueName = null;
        List<String> extraValue = null;
        Map<String, String> buildTypeAndValue = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> iterator = singleValueNode.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> nodeEntry = iterator.next();
            String nodeKey = nodeEntry.getKey();
            JsonNode nodeValue = nodeEntry.getValue();
            if (nodeKey.equals(VALUE_KEY)) {
                // asText of an object or array is an empty string, which the check below rejects;
                // the same conversion turns non-text build values into strings.
                valueName = nodeValue.asText();
                continue;
            }
            if (nodeKey.equals(VALUE_KEY_TYPE)) {
                // keyType is ignored
            } else if (nodeKey.equals(VALUE_EXTRA_ARRAY)) {
                // Each extras element is converted with asText, so nested objects or arrays become
                // empty strings.
                extraValue = new ArrayList<>();
                Iterator<JsonNode> elements = nodeValue.elements();
                while (elements.hasNext()) {
                    JsonNode node = elements.next();
                    extraValue.add(node.asText());
                }
            } else {
                buildTypeAndValue.put(nodeKey, nodeValue.asText());
            }
        }
        // An array element that is not an object has no fields, so it also fails here.
        if (valueName == null || valueName.length() == 0) {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.VALUE_MISSING_KEY);
        }
        // The model is changed only after the name proves new; a duplicate leaves the earlier
        // values intact and aborts the whole parse.
        boolean added = configModel.mValueNames.add(valueName);
        if (added) {
            if (extraValue != null) {
                configModel.mValueNameAndExtraValue.put(valueName, extraValue);
            }
            for (Map.Entry<String, String> entry : buildTypeAndValue.entrySet()) {
                String buildType = entry.getKey();
                String value = entry.getValue();
                Map<String, String> keyAndValue = configModel.mBuildTypeNameAndValues.get(buildType);
                if (keyAndValue == null) {
                    keyAndValue = new HashMap<>();
                    configModel.mBuildTypeNameAndValues.put(buildType, keyAndValue);
                }
                keyAndValue.put(valueName, value);
            }
        } else {
            throw new ConfigLoadingException(ConfigLoadingException.ConfigLoadingExceptionCause.REPEAT_VALUE_NAME);
        }
    }

    /**
     * Mutates buildTypeAndNameValueMap in place. Build types the main model already has are
     * dropped, so the main values win; for new build types, only names the main model defines are
     * kept. For example, if main has prod with name host, then {prod:{host:x}, qa:{host:y,
     * port:z}} adds only qa with {host:y}.
     */
    public static void mergeConfigModel(ConfigModel mainConfigModel, Map<String, Map<String, String>> buildTypeAndNameValueMap) {
        if (mainConfigModel != null && buildTypeAndNameValueMap != null) {
            Set<String> valueNames = mainConfigModel.mValueNames;
            Iterator<Map.Entry<String, Map<String, String>>> entryIterator = buildTypeAndNameValueMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = entryIterator.next();
                String laterBuildType = entry.getKey();
                if (!mainConfigModel.mBuildTypeNameAndValues.keySet().contains(laterBuildType)) {
                    Map<String, String> nameAndValue = entry.getValue();
                    Iterator<Map.Entry<String, String>> iterator = nameAndValue.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        if (!valueNames.contains(next.getKey())) {
                            iterator.remove();
                        }
                    }
                } else {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    entryIterator.remove();
                }
            }
            mainConfigModel.mBuildTypeNameAndValues.putAll(buildTypeAndNameValueMap);
        }
    }

}
