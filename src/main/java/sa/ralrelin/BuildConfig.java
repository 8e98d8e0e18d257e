package sa.ralrelin;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "sa.ralrelin.rebuild";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "2.9.1-preview";
    public static final String DEFAULT_SEARCH_URL = "https://downloads.tilehost.example/v2/search";
    public static final String DEFAULT_ROUTING_URL = "https://downloads.tilehost.example/v2/route";
    public static final String DEFAULT_CATALOGUE_URL = "https://downloads.tilehost.example/v2/catalogue-v2.3.json";
    public static final String DEFAULT_MAP_URL = "https://nav.tilehost.example/api/tiles/osmand/{z}/{x}/{y}.png";
    public static final String DEFAULT_SATELLITE_URL = "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
}
