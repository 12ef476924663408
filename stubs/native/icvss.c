/*
 * Stand-in for the native library icvss (the maker's media and transport engine, which can't be
 * had here). It exports every native method of com.brivaro.icvss.jni. Each create returns a
 * distinct nonzero handle and destroy or release frees it. Where the real library reports through
 * the listener after its network work, this one reports at once, on the caller's thread:
 *   TransportP2P gather      -> onGatherSuccess("127.0.0.1", port, stun address it was given)
 *   TransportP2P punch       -> onPunchSuccess, or onError(4003) when the system property
 *                               icvss.stub.failP2p is "true"
 *   TransportTurnClient start-> onPermitSuccess("127.0.0.1", port)
 *   TransportTurnPeer create -> onSuccess
 *   TransportLanPeer create, TransportLanServer acquire -> onSuccess
 *   VideoCall start          -> onVideoDataPlaying to the listener given to nativePrepare
 * It prints one line a call on stderr: "icvss: Class.function(arguments)"; when the system property
 * icvss.stub.log names a file at Global.init, the lines are appended there too.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	jobject listener; /* global reference, or NULL */
	int port;
} handle_t;

static int next_port = 40000;
static FILE *log_file = NULL;

static void LOG(const char *fmt, ...)
{
	/* one write a line, so that it does not mix with the JVM's output */
	char line[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line), fmt, args);
	va_end(args);
	fprintf(stderr, "icvss: %s\n", line);
	if (log_file != NULL) {
		fprintf(log_file, "icvss: %s\n", line);
		fflush(log_file);
	}
}

static jlong new_handle(JNIEnv *env, jobject listener)
{
	handle_t *h = calloc(1, sizeof(handle_t));
	if (listener != NULL)
		h->listener = (*env)->NewGlobalRef(env, listener);
	h->port = next_port++;
	return (jlong)(intptr_t)h;
}

static void free_handle(JNIEnv *env, jlong handle)
{
	handle_t *h = (handle_t *)(intptr_t)handle;
	if (h == NULL)
		return;
	if (h->listener != NULL)
		(*env)->DeleteGlobalRef(env, h->listener);
	free(h);
}

static handle_t *H(jlong handle)
{
	return (handle_t *)(intptr_t)handle;
}

/* Calls a void method of the listener; a NULL listener is skipped. */
static void call(JNIEnv *env, jobject listener, const char *name, const char *sig, ...)
{
	if (listener == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, listener);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	if (mid == NULL)
		return;
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, listener, mid, args);
	va_end(args);
}

/* The text of a Java string for printing; release with str_free. */
static const char *str(JNIEnv *env, jstring s)
{
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void str_free(JNIEnv *env, jstring s, const char *c)
{
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

#define S(c) ((c) == NULL ? "null" : (c))

static jstring property(JNIEnv *env, const char *name)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
}

static int fail_p2p(JNIEnv *env)
{
	jstring value = property(env, "icvss.stub.failP2p");
	const char *c = str(env, value);
	int fail = c != NULL && strcmp(c, "true") == 0;
	str_free(env, value, c);
	return fail;
}

/* ---- Global ---- */

JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_Global_init(JNIEnv *env, jclass cls)
{
	jstring path = property(env, "icvss.stub.log");
	const char *c = str(env, path);
	if (c != NULL)
		log_file = fopen(c, "a");
	str_free(env, path, c);
	LOG("Global.init()");
	return 0;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_Global_fini(JNIEnv *env, jclass cls)
{
	LOG("Global.fini()");
	if (log_file != NULL)
		fclose(log_file);
	log_file = NULL;
}

/* ---- SurfaceTest ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_SurfaceTest_nativeCreate(JNIEnv *env, jclass cls, jobject surface)
{
	jlong h = new_handle(env, NULL);
	LOG("SurfaceTest.nativeCreate(%s) = %lld", surface == NULL ? "null" : "surface", (long long)h);
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_SurfaceTest_nativeDraw(JNIEnv *env, jclass cls, jlong drawer)
{
	LOG("SurfaceTest.nativeDraw(%lld)", (long long)drawer);
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_SurfaceTest_nativeDestroy(JNIEnv *env, jclass cls, jlong drawer)
{
	LOG("SurfaceTest.nativeDestroy(%lld)", (long long)drawer);
	free_handle(env, drawer);
}

/* ---- TransportP2P ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeCreate(JNIEnv *env, jobject self, jint controlled, jobject listener)
{
	jlong h = new_handle(env, listener);
	LOG("TransportP2P.nativeCreate(%d) = %lld", controlled, (long long)h);
	return h;
}

JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeGather(JNIEnv *env, jobject self, jlong p2p, jstring stunIp, jint stunPort)
{
	const char *ip = str(env, stunIp);
	LOG("TransportP2P.nativeGather(%lld, %s, %d)", (long long)p2p, S(ip), stunPort);
	str_free(env, stunIp, ip);
	if (p2p == 0)
		return -1;
	call(env, H(p2p)->listener, "onGatherSuccess", "(Ljava/lang/String;ILjava/lang/String;I)V",
			(*env)->NewStringUTF(env, "127.0.0.1"), H(p2p)->port, stunIp, stunPort);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativePunch(JNIEnv *env, jobject self, jlong p2p,
		jstring host, jint hostPort, jstring server, jint serverPort)
{
	int ret = -1;
	if (p2p != 0 && fail_p2p(env)) {
		LOG("TransportP2P punch failed (icvss.stub.failP2p)");
		call(env, H(p2p)->listener, "onError", "(I)V", 4003);
	} else if (p2p != 0) {
		call(env, H(p2p)->listener, "onPunchSuccess", "()V");
		ret = 0;
	}
	/* printed once the listener has heard the result, so a reader of the line knows it is delivered */
	const char *h = str(env, host), *s = str(env, server);
	LOG("TransportP2P.nativePunch(%lld, %s, %d, %s, %d)", (long long)p2p, S(h), hostPort, S(s), serverPort);
	str_free(env, host, h);
	str_free(env, server, s);
	return ret;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeDestroy(JNIEnv *env, jobject self, jlong p2p)
{
	LOG("TransportP2P.nativeDestroy(%lld)", (long long)p2p);
	free_handle(env, p2p);
}

/* ---- TransportTurnClient ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeCreate(JNIEnv *env, jobject self,
		jstring serverIp, jint serverPort, jstring peerIp, jobject listener)
{
	const char *s = str(env, serverIp), *p = str(env, peerIp);
	jlong h = new_handle(env, listener);
	LOG("TransportTurnClient.nativeCreate(%s, %d, %s) = %lld", S(s), serverPort, S(p), (long long)h);
	str_free(env, serverIp, s);
	str_free(env, peerIp, p);
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeSetCredential(JNIEnv *env, jobject self,
		jlong turn, jstring username, jstring password)
{
	const char *u = str(env, username);
	LOG("TransportTurnClient.nativeSetCredential(%lld, %s, ***)", (long long)turn, S(u));
	str_free(env, username, u);
}

JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeStart(JNIEnv *env, jobject self, jlong turn)
{
	LOG("TransportTurnClient.nativeStart(%lld)", (long long)turn);
	if (turn == 0)
		return -1;
	call(env, H(turn)->listener, "onPermitSuccess", "(Ljava/lang/String;I)V",
			(*env)->NewStringUTF(env, "127.0.0.1"), H(turn)->port);
	return 0;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeDestroy(JNIEnv *env, jobject self, jlong turn)
{
	LOG("TransportTurnClient.nativeDestroy(%lld)", (long long)turn);
	free_handle(env, turn);
}

/* ---- TransportTurnPeer ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportTurnPeer_nativeCreate(JNIEnv *env, jobject self,
		jstring serverIp, jint serverPort, jobject listener)
{
	const char *s = str(env, serverIp);
	jlong h = new_handle(env, listener);
	LOG("TransportTurnPeer.nativeCreate(%s, %d) = %lld", S(s), serverPort, (long long)h);
	str_free(env, serverIp, s);
	call(env, listener, "onSuccess", "()V");
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnPeer_nativeDestroy(JNIEnv *env, jobject self, jlong turn)
{
	LOG("TransportTurnPeer.nativeDestroy(%lld)", (long long)turn);
	free_handle(env, turn);
}

/* ---- TransportLanPeer ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanPeer_nativeCreate(JNIEnv *env, jobject self,
		jstring device, jstring peer, jint timeout, jobject listener)
{
	const char *d = str(env, device), *p = str(env, peer);
	jlong h = new_handle(env, listener);
	LOG("TransportLanPeer.nativeCreate(%s, %s, %d) = %lld", S(d), S(p), timeout, (long long)h);
	str_free(env, device, d);
	str_free(env, peer, p);
	call(env, listener, "onSuccess", "()V");
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanPeer_nativeDestroy(JNIEnv *env, jobject self, jlong peer)
{
	LOG("TransportLanPeer.nativeDestroy(%lld)", (long long)peer);
	free_handle(env, peer);
}

/* ---- TransportLanServer ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeCreateServer(JNIEnv *env, jobject self)
{
	jlong h = new_handle(env, NULL);
	LOG("TransportLanServer.nativeCreateServer() = %lld", (long long)h);
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeDestroyServer(JNIEnv *env, jobject self, jlong handle)
{
	LOG("TransportLanServer.nativeDestroyServer(%lld)", (long long)handle);
	free_handle(env, handle);
}

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeAcquire(JNIEnv *env, jobject self,
		jlong server, jstring buddy, jobject listener)
{
	const char *b = str(env, buddy);
	jlong h = server == 0 ? 0 : new_handle(env, NULL);
	LOG("TransportLanServer.nativeAcquire(%lld, %s) = %lld", (long long)server, S(b), (long long)h);
	str_free(env, buddy, b);
	if (h != 0)
		call(env, listener, "onSuccess", "()V");
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
	LOG("TransportLanServer.nativeRelease(%lld)", (long long)handle);
	free_handle(env, handle);
}

/* ---- VideoCall ---- */

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeCreate(JNIEnv *env, jobject self)
{
	jlong h = new_handle(env, NULL);
	LOG("VideoCall.nativeCreate() = %lld", (long long)h);
	return h;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeSetChannel(JNIEnv *env, jobject self, jlong ptr, jlong channel)
{
	LOG("VideoCall.nativeSetChannel(%lld, %lld)", (long long)ptr, (long long)channel);
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeSetSurface(JNIEnv *env, jobject self, jlong ptr, jobject surface)
{
	LOG("VideoCall.nativeSetSurface(%lld, %s)", (long long)ptr, surface == NULL ? "null" : "surface");
}

JNIEXPORT jbyteArray JNICALL Java_com_brivaro_icvss_jni_VideoCall_testSurface(JNIEnv *env, jclass cls)
{
	LOG("VideoCall.testSurface()");
	return (*env)->NewByteArray(env, 0);
}

#define ENABLE(name) \
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_##name(JNIEnv *env, jobject self, jlong ptr, jboolean enable) \
{ \
	LOG("VideoCall." #name "(%lld, %s)", (long long)ptr, enable ? "true" : "false"); \
}

ENABLE(nativeEnableVideoRecord)
ENABLE(nativeEnableVideoPlay)
ENABLE(nativeEnableAudioRecord)
ENABLE(nativeEnableAudioPlay)
ENABLE(nativeUseVoiceCall)

#define PTR_ONLY(name) \
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_##name(JNIEnv *env, jobject self, jlong ptr) \
{ \
	LOG("VideoCall." #name "(%lld)", (long long)ptr); \
}

PTR_ONLY(nativeStop)
PTR_ONLY(nativePauseAudioRecord)
PTR_ONLY(nativeResumeAudioRecord)
PTR_ONLY(nativePauseAudioPlay)
PTR_ONLY(nativeResumeAudioPlay)

JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativePrepare(JNIEnv *env, jobject self, jlong ptr, jobject listener)
{
	LOG("VideoCall.nativePrepare(%lld)", (long long)ptr);
	if (ptr == 0)
		return -1;
	if (H(ptr)->listener != NULL)
		(*env)->DeleteGlobalRef(env, H(ptr)->listener);
	H(ptr)->listener = listener == NULL ? NULL : (*env)->NewGlobalRef(env, listener);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeStart(JNIEnv *env, jobject self, jlong ptr)
{
	LOG("VideoCall.nativeStart(%lld)", (long long)ptr);
	if (ptr == 0)
		return -1;
	call(env, H(ptr)->listener, "onVideoDataPlaying", "()V");
	return 0;
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeDestroy(JNIEnv *env, jobject self, jlong ptr)
{
	LOG("VideoCall.nativeDestroy(%lld)", (long long)ptr);
	free_handle(env, ptr);
}

JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeCapture(JNIEnv *env, jclass cls, jstring type,
		jint quality, jint width, jlong ptr)
{
	const char *t = str(env, type);
	LOG("VideoCall.nativeCapture(%s, %d, %d, %lld)", S(t), quality, width, (long long)ptr);
	str_free(env, type, t);
}
