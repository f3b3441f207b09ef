/*
 * Describes one React page launch as a serializable value built through Builder. The constructor
 * copies the builder's settings and gives each instance a random uuid. Outside the product
 * environment it also loads the project's HybridIdDetail and turns on checkDebugButtonConfig.
 * equals and hashCode go through toString, which prints every field including uuid, initSuccess
 * and errorMessage. As a result, two builds from one builder are never equal, and an instance's
 * hash changes once a flow marks it failed.
 */
package com.obdetro.react.init;

import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.PrefsHelper;
import com.evsafen.GlobalEnv;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class ReactIniter implements Serializable {

    public final static String INTENT_REACT_INITER = "INTENT_REACT_INITER";

    public enum TransitionStyle {
        DEFAULT,
        FROM_TOP;

        /**
         * Matches the enum name with underscores removed, ignoring case: "fromTop" or "FROMTOP"
         * give FROM_TOP, while "from_top", null or any unknown text fall back to DEFAULT.
         */
        public static TransitionStyle parse(String style) {
            TransitionStyle[] styles = TransitionStyle.values();
            for (TransitionStyle s : styles) {
                if (s.name().replaceAll("_", "").equalsIgnoreCase(style)) {
                    return s;
                }
            }
            return DEFAULT;
        }
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    private static final long serialVersionUID = 8436093094038426302L;

    public final String projectID;
    public final boolean shouldInitView;
    public final boolean emptyProgressDialog;
    public final int launchImageId;
    public final boolean launchImageCustomImpl;
    public final String uuid;
    public final TransitionStyle transitionStyle;
    public final boolean transparentContainer;
    /**
     * Same map object the builder held, not a copy, so later changes to that map show here.
     */
    public final HashMap<String, Serializable> launchOptions;
    public final String moduleName;
	public final HybridIdDetail debugDetail;
	public final boolean checkDebugButtonConfig;
	/**
	 * Starts true; ReactStartFlow sets it false on LAUNCH_FAILED and reads it when the flow ends
	 * to choose the success or failure hook.
	 */
	public boolean initSuccess = true;

	public String errorMessage;

    private ReactIniter(Builder builder) {
        this.projectID = builder.projectID;
        this.moduleName = builder.moduleName;
        this.launchOptions = builder.launchOptions;
        this.shouldInitView = builder.shouldInitView;
        this.emptyProgressDialog = builder.emptyProgressDialog;
        this.launchImageId = builder.launchImageId;
        this.launchImageCustomImpl = builder.launchImageCustomImpl;
        this.transparentContainer = builder.transparentContainer;
        // checkDebugButtonConfig and debugDetail depend only on the environment, not on the
        // builder; in product debugDetail is null.
        if (!GlobalEnv.isProduct()) {
            checkDebugButtonConfig = true;
	        debugDetail = PrefsHelper.getOrCreateHybridIdDetail(projectID);
        } else {
            checkDebugButtonConfig = false;
	        debugDetail = null;
        }
        // A fresh random uuid per build; ReactStartFlow matches LAUNCH_END events to its flow by
        // this value.
        this.uuid = UUID.randomUUID().toString();
        this.transitionStyle = builder.transitionStyle;

    }

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ReactIniter)) return false;
		// Compares printed forms, so a deserialized copy equals the original while no printed
		// field differs, and separately built instances never match because their uuids differ.
		return this.toString().equals(o.toString());
	}


	@Override
	public int hashCode() {
		// Changes when initSuccess or errorMessage change, so an initer put in a hashed collection
		// before that can no longer be found there.
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		return "ReactIniter{" +
			"projectID='" + projectID + '\'' +
			", uuid='" + uuid + '\'' +
			", shouldInitView=" + shouldInitView +
			", emptyProgressDialog=" + emptyProgressDialog +
			", launchImageId=" + launchImageId +
			", launchImageCustomImpl=" + launchImageCustomImpl +
			", transitionStyle=" + transitionStyle +
			", transparentContainer=" + transparentContainer +
			", launchOptions=" + launchOptions +
			", moduleName='" + moduleName + '\'' +
			", debugDetail=" + debugDetail +
			", checkDebugButtonConfig=" + checkDebugButtonConfig +
			", initSuccess=" + initSuccess +
			", errorMessage='" + errorMessage + '\'' +
			'}';
	}

	public static class Builder {
        private String projectID;
        private String moduleName;
        private HashMap<String, Serializable> launchOptions;
        private boolean shouldInitView;
        private boolean emptyProgressDialog;
        private int launchImageId;
        public boolean launchImageCustomImpl;
        private TransitionStyle transitionStyle;
        private boolean transparentContainer;

        /**
         * Defaults: view init on, DEFAULT transition, opaque container; the rest stay false, 0 or
         * null until set.
         */
        public Builder() {
            shouldInitView = true;
			transitionStyle = TransitionStyle.DEFAULT;
            transparentContainer = false;
		}

		public Builder setProjectID(String projectID) {
            this.projectID = projectID;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder setLaunchOptions(HashMap<String, Serializable> launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public Builder setEmptyProgressDialog(boolean emptyProgressDialog) {
            this.emptyProgressDialog = emptyProgressDialog;
            return this;
        }

        public Builder setLaunchImageId(int launchImageId) {
            this.launchImageId = launchImageId;
            return this;
        }

        public Builder setShouldInitView(boolean shouldInitView) {
            this.shouldInitView = shouldInitView;
            return this;
        }

        public Builder setLaunchImageCustomImpl(boolean launchImageCustomImpl) {
            this.launchImageCustomImpl = launchImageCustomImpl;
            return this;
        }

        /**
         * Passing null stores null rather than DEFAULT.
         */
        public Builder setTransitionStyle(TransitionStyle transitionStyle) {
            this.transitionStyle = transitionStyle;
            return this;
        }

        /**
         * Each call builds a new instance with its own uuid, all sharing the same launchOptions
         * map.
         */
        public ReactIniter build() {
            return new ReactIniter(this);
        }

        public Builder setTransparentContainer(boolean transparent) {
            this.transparentContainer = transparent;
            return this;
        }

    }
}
