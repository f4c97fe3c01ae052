// Declares the framework's Bundle to Debian's aidl, which installs no framework.aidl.
package android.os;

parcelable Bundle;
