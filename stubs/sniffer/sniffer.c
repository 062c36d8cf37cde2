/*
 * Stand-in for the native packet-capture library (sniffer.dll) of jalbevo.interceptors.HTTPSniffer.
 * A capture driver is not rebuilt here: this library keeps the settings it is given, moves its
 * state on start/stop/terminate, lists this machine's network interfaces and reports READY when
 * one of them is up. It captures no traffic.
 */
#include <jni.h>
#include <net/if.h>
#include <ifaddrs.h>
#include <string.h>

#define SNIFFER_STATE_READY     0
#define SNIFFER_STATE_NOT_READY 1

static struct {
    int initialized;
    int sniffing;
    int rcvPort, proxyPort, uiPort, maxConnections;
    int connectionTimeout, serverMaxTimeout, serverMinTimeout;
    char proxyHost[256], ignorePorts[256], iface[256];
} sniffer;

static void copyString(JNIEnv *env, jstring from, char *to, size_t size)
{
    to[0] = '\0';
    if (from != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
        strncpy(to, chars, size - 1);
        to[size - 1] = '\0';
        (*env)->ReleaseStringUTFChars(env, from, chars);
    }
}

JNIEXPORT jboolean JNICALL Java_jalbevo_interceptors_HTTPSniffer_initializeSniffer(JNIEnv *env, jobject self,
    jint rcvPort, jstring proxyHost, jint proxyPort, jint uiPort, jint maxConnections,
    jint connectionTimeout, jint serverMaxTimeout, jint serverMinTimeout, jstring ignorePorts, jstring iface)
{
    sniffer.rcvPort = rcvPort;
    sniffer.proxyPort = proxyPort;
    sniffer.uiPort = uiPort;
    sniffer.maxConnections = maxConnections;
    sniffer.connectionTimeout = connectionTimeout;
    sniffer.serverMaxTimeout = serverMaxTimeout;
    sniffer.serverMinTimeout = serverMinTimeout;
    copyString(env, proxyHost, sniffer.proxyHost, sizeof sniffer.proxyHost);
    copyString(env, ignorePorts, sniffer.ignorePorts, sizeof sniffer.ignorePorts);
    copyString(env, iface, sniffer.iface, sizeof sniffer.iface);
    sniffer.initialized = 1;
    sniffer.sniffing = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jalbevo_interceptors_HTTPSniffer_startSniffing(JNIEnv *env, jobject self)
{
    sniffer.sniffing = sniffer.initialized;
    return sniffer.sniffing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jalbevo_interceptors_HTTPSniffer_stopSniffing(JNIEnv *env, jobject self)
{
    sniffer.sniffing = 0;
}

JNIEXPORT void JNICALL Java_jalbevo_interceptors_HTTPSniffer_terminateSniffer(JNIEnv *env, jobject self)
{
    sniffer.sniffing = 0;
    sniffer.initialized = 0;
}

/* Names of this machine's interfaces, each once. */
JNIEXPORT jobjectArray JNICALL Java_jalbevo_interceptors_HTTPSniffer__1getInterfaceList(JNIEnv *env, jclass cls)
{
    struct if_nameindex *names = if_nameindex();
    jsize count = 0, i;
    jobjectArray list;

    if (names == NULL)
        return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    while (names[count].if_name != NULL)
        count++;
    list = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, list, i, (*env)->NewStringUTF(env, names[i].if_name));
    if_freenameindex(names);
    return list;
}

/* READY when an interface is up to listen on, else NOT_READY. */
JNIEXPORT jint JNICALL Java_jalbevo_interceptors_HTTPSniffer__1getState(JNIEnv *env, jclass cls)
{
    struct ifaddrs *addrs, *a;
    int ready = 0;

    if (getifaddrs(&addrs) != 0)
        return SNIFFER_STATE_NOT_READY;
    for (a = addrs; a != NULL; a = a->ifa_next)
        if (a->ifa_flags & IFF_UP)
            ready = 1;
    freeifaddrs(addrs);
    return ready ? SNIFFER_STATE_READY : SNIFFER_STATE_NOT_READY;
}
