/*
 * Stand-in for the assistant SDK's ParamFilling: a parameter update during a rule. The app reads
 * none of it.
 */
package com.samsung.android.sdk.bixby.data;

public class ParamFilling {
}
