/* Stand-in for the native engine libobvodex.so: only the two native methods of
 * ObvodexActivity; each logs what it receives with android.util.Log, tag "obvodex". */
#include <jni.h>

static void loguj(JNIEnv *env, const char *metoda, jstring tekst) {
    /* FindClass goes through the activity's class loader, so Log is Android's. */
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jclass napis = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, napis, "concat",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jobject wiadomosc = (*env)->CallObjectMethod(env,
            (*env)->NewStringUTF(env, metoda), concat, tekst);
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "obvodex"), wiadomosc);
}

JNIEXPORT void JNICALL Java_net_obvodex_client_ObvodexActivity_wstawTekst(
        JNIEnv *env, jclass klasa, jstring tekst) {
    loguj(env, "wstawTekst: ", tekst);
}

JNIEXPORT void JNICALL Java_net_obvodex_client_ObvodexActivity_zatwierdzTekst(
        JNIEnv *env, jclass klasa, jstring tekst) {
    loguj(env, "zatwierdzTekst: ", tekst);
}
