/*
 * Holds two maps built from the login answer: task entities and their reward values, both keyed by
 * the same name. Getters hand out the live maps, so a caller's edits are seen by every other
 * caller, and the setters swap a whole map in.
 */
package com.evnelio.moneyjar.util;

import com.evnelio.moneyjar.entity.CanisterEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory copy of the login answer's globalConfig: the tasks keyed by their dictionaries name,
 * and each task's reward number under the same key.
 */
public class CanisterCache {

    private static CanisterCache instance;

    private Map<String, CanisterEntity> canisters = new HashMap<String, CanisterEntity>();
    private Map<String, String> settings = new HashMap<String, String>();

    private CanisterCache() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized CanisterCache getInstance() {
        if (instance == null) {
            instance = new CanisterCache();
        }
        return instance;
    }

    public Map<String, CanisterEntity> getCanisters() {
        return canisters;
    }

    public void setCanisters(Map<String, CanisterEntity> canisters) {
        this.canisters = canisters;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
