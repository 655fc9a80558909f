// Stand-in for androidx.webkit (the code needs 1.12 APIs; the registry serves only 1.4.0):
// the user-agent client hints a WebView sends, as a plain value.
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

public final class UserAgentMetadata {
    private final List<BrandVersion> brandVersionList;
    private final String fullVersion;
    private final String platform;
    private final String platformVersion;
    private final String architecture;
    private final String model;
    private final boolean mobile;
    private final int bitness;
    private final boolean wow64;

    private UserAgentMetadata(Builder b) {
        brandVersionList = b.brandVersionList;
        fullVersion = b.fullVersion;
        platform = b.platform;
        platformVersion = b.platformVersion;
        architecture = b.architecture;
        model = b.model;
        mobile = b.mobile;
        bitness = b.bitness;
        wow64 = b.wow64;
    }

    public List<BrandVersion> getBrandVersionList() {
        return brandVersionList;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getModel() {
        return model;
    }

    public boolean isMobile() {
        return mobile;
    }

    public int getBitness() {
        return bitness;
    }

    public boolean isWow64() {
        return wow64;
    }

    public static final class BrandVersion {
        private final String brand;
        private final String majorVersion;
        private final String fullVersion;

        public BrandVersion(String brand, String majorVersion, String fullVersion) {
            this.brand = brand;
            this.majorVersion = majorVersion;
            this.fullVersion = fullVersion;
        }

        public String getBrand() {
            return brand;
        }

        public String getMajorVersion() {
            return majorVersion;
        }

        public String getFullVersion() {
            return fullVersion;
        }
    }

    public static final class Builder {
        private List<BrandVersion> brandVersionList = new ArrayList<>();
        private String fullVersion;
        private String platform = "";
        private String platformVersion;
        private String architecture;
        private String model;
        private boolean mobile = true;
        private int bitness;
        private boolean wow64;

        public Builder setBrandVersionList(List<BrandVersion> list) {
            brandVersionList = new ArrayList<>(list);
            return this;
        }

        public Builder setFullVersion(String value) {
            fullVersion = value;
            return this;
        }

        public Builder setPlatform(String value) {
            platform = value;
            return this;
        }

        public Builder setPlatformVersion(String value) {
            platformVersion = value;
            return this;
        }

        public Builder setArchitecture(String value) {
            architecture = value;
            return this;
        }

        public Builder setModel(String value) {
            model = value;
            return this;
        }

        public Builder setMobile(boolean value) {
            mobile = value;
            return this;
        }

        public Builder setBitness(int value) {
            bitness = value;
            return this;
        }

        public Builder setWow64(boolean value) {
            wow64 = value;
            return this;
        }

        public UserAgentMetadata build() {
            return new UserAgentMetadata(this);
        }
    }
}
