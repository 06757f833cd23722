package jp.basicinc.gamefeat.android.sdk.enums;

/**
 * <pre>
 * Stand-in of the ad SDK's ad types: only the one that the ranking screen asks for.
 * </pre>
 */
public enum GFAdsType {
	RANKING
}
