/*
 * Holds the options for one ad load request: placement id, size, mute and shake-button flags, load
 * timeout, user id and extra info. Callers chain the Builder's setters and call build(), which
 * copies every builder field into a new instance. QualarelSdk reads these fields when it logs a
 * load, and passes the object on to the ad classes.
 */
package qualarel.core;

public class AdLoadParams {
    public String sposId;
    public int width;
    public int height;
    /**
     * Defaults to true both here and in the Builder, so a built object stays muted unless
     * setMute(false) is called.
     */
    public boolean isMute = true;
    public boolean isShakeButton = true;
    public int loadTimeOut;
    public String userId;
    public String extraInfo;

    public static class Builder {
        public String sposId;
        public int height;
        public int width;
        public boolean isMute = true;
        public boolean isShakeButton = true;
        public int loadTimeOut;
        public String userId;
        public String extraInfo;

        public Builder setSposId(String sposId) {
            this.sposId = sposId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.isMute = mute;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        /**
         * Each call returns a fresh instance, so one builder can produce several independent
         * parameter objects. Fields never set on the builder keep their defaults: true for the two
         * flags, and zero or null for the rest.
         */
        public AdLoadParams build() {
            AdLoadParams params = new AdLoadParams();
            params.sposId = this.sposId;
            params.width = this.width;
            params.height = this.height;
            params.isMute = this.isMute;
            params.isShakeButton = this.isShakeButton;
            params.loadTimeOut = this.loadTimeOut;
            params.userId = this.userId;
            params.extraInfo = this.extraInfo;
            return params;
        }
    }
}
