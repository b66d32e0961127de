/*
 * Stand-in for the native streaming engine libSoundWireNative, which is not part of this project.
 * It talks a plain UDP exchange with the server stand-in (stubs/server): one text datagram out, one
 * reply back, then 16-bit little-endian stereo PCM at 44.1 kHz, one datagram at a time. It has no
 * codec and no native audio output: on the native-audio path the samples are only measured.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* Error codes that SoundWire.errorMessage knows */
#define ERR_NONE 0
#define ERR_SERVER_LOOKUP 11
#define ERR_CONNECT 15

static volatile int muted = 0;

static long long nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int quitRequested(JNIEnv *env, jobject wire, jmethodID getQuit)
{
	return (*env)->ExceptionCheck(env) || (*env)->CallBooleanMethod(env, wire, getQuit);
}

/* Waits up to 100 ms for a datagram. Returns its length, -1 when none came, -2 on a socket error. */
static int receive(int sock, unsigned char *buffer, int size)
{
	struct pollfd pfd = { sock, POLLIN, 0 };
	if (poll(&pfd, 1, 100) <= 0)
		return -1;
	int n = recv(sock, buffer, size, 0);
	return n < 0 ? -2 : n;
}

JNIEXPORT jint JNICALL Java_com_draravio_SoundWire_SoundWire_enet_1client(JNIEnv *env, jobject wire,
	jobject audioTrack, jint bufferSize, jint playbackRate, jstring name, jstring server, jint port,
	jboolean reliable, jint latSteer, jint noCompressBitRate)
{
	jclass wireClass = (*env)->GetObjectClass(env, wire);
	jmethodID getQuit = (*env)->GetMethodID(env, wireClass, "getQuitAudioThread", "()Z");
	jmethodID sessionId = (*env)->GetMethodID(env, wireClass, "determineAudioSessionId", "(I)V");
	jmethodID buttonImage = (*env)->GetMethodID(env, wireClass, "setConnectButtonImage", "(I)V");
	jmethodID vuData = (*env)->GetMethodID(env, wireClass, "sendVUData", "(III)Z");

	/* An empty server means auto-locate, which looks on this machine */
	const char *host = (*env)->GetStringUTFChars(env, server, NULL);
	char hostName[256];
	snprintf(hostName, sizeof hostName, "%s", host[0] ? host : "localhost");
	(*env)->ReleaseStringUTFChars(env, server, host);

	char portText[16];
	snprintf(portText, sizeof portText, "%d", (int)port);
	struct addrinfo hints, *address;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	if (getaddrinfo(hostName, portText, &hints, &address) != 0)
		return ERR_SERVER_LOOKUP;

	int sock = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
	int connected = sock >= 0 && connect(sock, address->ai_addr, address->ai_addrlen) == 0;
	freeaddrinfo(address);
	if (!connected) {
		if (sock >= 0)
			close(sock);
		return ERR_CONNECT;
	}

	/* The greeting names this client and its settings */
	const char *nameText = (*env)->GetStringUTFChars(env, name, NULL);
	char greeting[512];
	int length = snprintf(greeting, sizeof greeting, "name=%s buffer=%d reliable=%d steer=%d bitrate=%d",
		nameText, (int)bufferSize, reliable ? 1 : 0, (int)latSteer, (int)noCompressBitRate);
	(*env)->ReleaseStringUTFChars(env, name, nameText);
	send(sock, greeting, length, 0);

	/* Up to 2 s for the server's reply; a refused port answers at once */
	static unsigned char packet[65536];
	int n = -1;
	for (int waited = 0; waited < 2000 && n == -1; waited += 100) {
		if (quitRequested(env, wire, getQuit)) {
			close(sock);
			return ERR_NONE;
		}
		n = receive(sock, packet, sizeof packet);
	}
	if (n < 0) {
		close(sock);
		return ERR_CONNECT;
	}

	/* The native-audio path has no AudioTrack: its session id is bracketed before playing */
	if (audioTrack == NULL) {
		(*env)->CallVoidMethod(env, wire, sessionId, 0);
		(*env)->CallVoidMethod(env, wire, sessionId, 1);
	}
	(*env)->CallVoidMethod(env, wire, buttonImage, 1);

	jmethodID write = NULL;
	if (audioTrack != NULL)
		write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, audioTrack), "write", "([BII)I");
	jbyteArray samples = (*env)->NewByteArray(env, sizeof packet);

	/* Plays until asked to quit, until the server's empty datagram, or after 3 s of silence */
	long long lastPacket = nowMs();
	while (!quitRequested(env, wire, getQuit) && nowMs() - lastPacket < 3000) {
		n = receive(sock, packet, sizeof packet);
		if (n == -1)
			continue;
		if (n <= 0)
			break;
		lastPacket = nowMs();
		n -= n % 4;
		if (muted)
			memset(packet, 0, n);
		int left = 0, right = 0;
		for (int i = 0; i < n; i += 4) {
			int l = (short)(packet[i] | packet[i + 1] << 8);
			int r = (short)(packet[i + 2] | packet[i + 3] << 8);
			if (l < 0)
				l = -l;
			if (r < 0)
				r = -r;
			if (l > left)
				left = l;
			if (r > right)
				right = r;
		}
		if (audioTrack != NULL) {
			(*env)->SetByteArrayRegion(env, samples, 0, n, (jbyte *)packet);
			(*env)->CallIntMethod(env, audioTrack, write, samples, 0, n);
		}
		(*env)->CallBooleanMethod(env, wire, vuData, left, right, bufferSize);
	}

	send(sock, "", 0, 0);
	close(sock);
	return ERR_NONE;
}

JNIEXPORT void JNICALL Java_com_draravio_SoundWire_SoundWire_enet_1client_1mute(JNIEnv *env, jobject wire, jboolean mute)
{
	muted = mute;
}
