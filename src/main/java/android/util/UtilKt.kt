package android.util
