/*
 * Stand-in for the engines' native libraries. build.sh compiles this one file once and links it
 * as every library name the app loads (System.loadLibrary, System.load, getLibraries(), staged
 * game libraries), so
 * whichever of them is loaded answers every JNI method the app and the stubs/ hosts declare, the
 * way the engine would for a run that goes well:
 *  - SDL_main of a library prints its arguments; nativeRunMain (the SDL thread) runs it, then tells
 *    an activity with onNebulosEvent that the game is ready; before it, a recompiled port builds
 *    its missing game code under its build service and a first run asks for its disc;
 *  - the Switch recompilations' romfs builders read each listed file through the activity's
 *    openRomfsFile up-call and write the image;
 *  - builders check the ROM and write the module they are asked for (a copy of this library, so it
 *    loads), and their progress ends at 100;
 *  - disc and archive importers take the image as a zip and unzip it where they are asked;
 *  - save-state calls write or find the state file (given, or in the folder the environment
 *    names) and report done;
 *  - input, pause and settings calls are taken and dropped (no engine runs behind them).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>


#define V(sym) JNIEXPORT void JNICALL Java_##sym(JNIEnv *e, jobject o) {}
#define K(type, sym, value) JNIEXPORT type JNICALL Java_##sym(JNIEnv *e, jobject o) { return value; }
#define F(type, sym) JNIEXPORT type JNICALL Java_##sym

static jstring S(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }

static char *dup_utf(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *d = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return d;
}

static void mkdirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) if (*p == '/') { *p = 0; mkdir(buf, 0755); *p = '/'; }
    mkdir(buf, 0755);
}

static void mkparents(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    char *slash = strrchr(buf, '/');
    if (slash && slash != buf) { *slash = 0; mkdirs(buf); }
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    char buf[65536];
    size_t n;
    int rc = in && out ? 0 : -1;
    while (rc == 0 && (n = fread(buf, 1, sizeof buf, in)) > 0) if (fwrite(buf, 1, n, out) != n) rc = -1;
    if (in) fclose(in);
    if (out && fclose(out)) rc = -1;
    return rc;
}

/* Writes a copy of this library to path: the module a builder makes is a library that loads. */
static int copy_self(const char *path) {
    Dl_info info;
    if (!dladdr((void *) copy_self, &info)) return -1;
    mkparents(path);
    return copy_file(info.dli_fname, path);
}

/* Unpacks the zip at path into dir with unzip(1); returns NULL or an error text. */
static const char *unzip_to(const char *path, const char *dir) {
    if (access(path, R_OK)) return "cannot read the image";
    mkdirs(dir);
    pid_t pid = fork();
    if (pid == 0) {
        execlp("unzip", "unzip", "-o", "-q", path, "-d", dir, (char *) NULL);
        _exit(127);
    }
    int status = 0;
    if (pid < 0 || waitpid(pid, &status, 0) < 0) return "cannot run unzip";
    return WIFEXITED(status) && WEXITSTATUS(status) == 0 ? NULL : "the image is not a readable archive";
}

static const char *fd_path(int fd) {
    static __thread char buf[64];
    snprintf(buf, sizeof buf, "/proc/self/fd/%d", fd);
    return buf;
}

/* The app's files folder, from the running Application. */
static char *files_dir(JNIEnv *e) {
    jclass at = (*e)->FindClass(e, "android/app/ActivityThread");
    jobject app = (*e)->CallStaticObjectMethod(e, at, (*e)->GetStaticMethodID(e, at, "currentApplication", "()Landroid/app/Application;"));
    jobject dir = (*e)->CallObjectMethod(e, app, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, app), "getFilesDir", "()Ljava/io/File;"));
    jstring path = (*e)->CallObjectMethod(e, dir, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, dir), "getPath", "()Ljava/lang/String;"));
    return dup_utf(e, path);
}

/* An environment variable of the app's process, read as the app sets it (android.system.Os). */
static char *env_value(JNIEnv *e, const char *name) {
    jclass os = (*e)->FindClass(e, "android/system/Os");
    jmethodID get = (*e)->GetStaticMethodID(e, os, "getenv", "(Ljava/lang/String;)Ljava/lang/String;");
    return dup_utf(e, (*e)->CallStaticObjectMethod(e, os, get, S(e, name)));
}

/* ---- SDL: the engine's main and the SDL thread that runs it ---- */

/* The file name of this library. */
static const char *lib_name(void) {
    Dl_info info;
    const char *slash;
    if (!dladdr((void *) lib_name, &info)) return "engine";
    slash = strrchr(info.dli_fname, '/');
    return slash ? slash + 1 : info.dli_fname;
}

int SDL_main(int argc, char **argv) {
    printf("%s: SDL_main", lib_name());
    for (int i = 1; i < argc; i++) printf(" %s", argv[i]);
    printf("\n");
    fflush(stdout);
    return 0;
}

/* A recompiled port (an activity with the buildService up-calls) builds its game code,
 * files/res/<game>game.so with <game> the main library's name up to its first '_', when there is
 * none: the build runs under the activity's build service and reports its progress. */
static void build_game_code(JNIEnv *e, jobject thiz, const char *lib) {
    jclass c = (*e)->GetObjectClass(e, thiz);
    jmethodID start = (*e)->GetStaticMethodID(e, c, "buildServiceStart", "()V");
    if (!start) { (*e)->ExceptionClear(e); return; }
    const char *name = strrchr(lib, '/') ? strrchr(lib, '/') + 4 : lib + 3;
    char *files = files_dir(e), path[4096];
    snprintf(path, sizeof path, "%s/res/%.*sgame.so", files, (int) strcspn(name, "_."), name);
    free(files);
    if (access(path, F_OK) == 0) return;
    jmethodID progress = (*e)->GetStaticMethodID(e, c, "buildServiceProgress", "(I)V");
    (*e)->CallStaticVoidMethod(e, c, start);
    (*e)->CallStaticVoidMethod(e, c, progress, 0);
    copy_self(path);
    (*e)->CallStaticVoidMethod(e, c, progress, 100);
    (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "buildServiceStop", "()V"));
}

/* An engine that takes its disc in on its first run (an activity with requestDiscImage) asks for
 * the disc when its --data folder is not there yet, waits for nativeDiscImageResult (bound to
 * this copy of the library, whose variables hold the answer) and unzips the image into that
 * folder; a failure goes to showImportError. Returns whether it failed. */
static char *volatile disc_image;
static volatile int disc_answered;

static void disc_image_result(JNIEnv *e, jobject thiz, jstring path) {
    disc_image = dup_utf(e, path);
    disc_answered = 1;
}

static int import_disc(JNIEnv *e, jobject thiz, int argc, char **argv) {
    jclass c = (*e)->GetObjectClass(e, thiz);
    jmethodID request = (*e)->GetMethodID(e, c, "requestDiscImage", "()V");
    const char *data = NULL, *error;
    if (!request) { (*e)->ExceptionClear(e); return 0; }
    for (int i = 1; i + 1 < argc; i++) if (!strcmp(argv[i], "--data")) data = argv[i + 1];
    if (!data || access(data, F_OK) == 0) return 0;
    JNINativeMethod result = {"nativeDiscImageResult", "(Ljava/lang/String;)V", (void *) disc_image_result};
    (*e)->RegisterNatives(e, c, &result, 1);
    disc_answered = 0;
    (*e)->CallVoidMethod(e, thiz, request);
    while (!disc_answered) usleep(10000);
    error = disc_image ? unzip_to(disc_image, data) : "no disc image was given";
    free(disc_image);
    disc_image = NULL;
    if (error) (*e)->CallVoidMethod(e, thiz, (*e)->GetMethodID(e, c, "showImportError", "(Ljava/lang/String;)V"), S(e, error));
    return error != NULL;
}

F(jint, standin_SdlActivity_nativeRunMain)(JNIEnv *e, jobject thiz, jstring library, jstring function, jobjectArray arguments) {
    char *lib = dup_utf(e, library), *fn = dup_utf(e, function);
    void *handle = dlopen(lib, RTLD_NOW | RTLD_GLOBAL);
    if (!handle) handle = dlopen(NULL, RTLD_NOW);
    int (*entry)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, fn) : NULL;
    if (!entry) entry = SDL_main;
    int argc = arguments ? (*e)->GetArrayLength(e, arguments) : 0;
    char **argv = calloc(argc + 2, sizeof(char *));
    argv[0] = lib;
    for (int i = 0; i < argc; i++) argv[i + 1] = dup_utf(e, (*e)->GetObjectArrayElement(e, arguments, i));
    build_game_code(e, thiz, lib);
    int rc = import_disc(e, thiz, argc + 1, argv) ? 1 : entry(argc + 1, argv);
    for (int i = 1; i <= argc; i++) free(argv[i]);
    free(argv); free(lib); free(fn);
    jmethodID event = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, thiz), "onNebulosEvent", "(ILjava/lang/String;Ljava/lang/String;)V");
    if (event) {
        (*e)->CallVoidMethod(e, thiz, event, 3, S(e, "Loading"), S(e, "1.0"));
        (*e)->CallVoidMethod(e, thiz, event, 0, NULL, NULL);
    } else {
        (*e)->ExceptionClear(e);
    }
    return rc;
}

F(jint, dev_fenlebex_sms_sdl_SDLControllerManager_nativeAddJoystick)(JNIEnv *e, jclass c, jint id) { return id; }
V(dev_fenlebex_sms_sdl_SDLControllerManager_onNativePadDown)
V(dev_fenlebex_sms_sdl_SDLControllerManager_onNativePadUp)
V(dev_fenlebex_sms_sdl_SDLControllerManager_onNativeJoy)
V(com_sytanex_recompsdl_RecompPad_nativeStart)
V(com_sytanex_recompsdl_RecompPad_nativeButton)
V(com_sytanex_recompsdl_RecompPad_nativeAxis)
V(com_sytanex_recompsdl_RecompPad_nativeReleaseAll)
V(standin_EngineActivity_setAxis)
V(standin_EngineActivity_setButton)
V(standin_EngineActivity_nativeNebulosReleaseAll)
V(standin_EngineActivity_nativeNebulosSetPaused)

/* ---- builders: check the ROM, write the module ---- */

static volatile int build_progress;

static jstring build_module(JNIEnv *e, jstring rom, jstring module) {
    char *r = dup_utf(e, rom), *m = dup_utf(e, module);
    const char *error = NULL;
    build_progress = 0;
    if (!r || access(r, R_OK)) error = "The game file could not be read.";
    else if (!m || copy_self(m)) error = "The game module could not be written.";
    build_progress = 100;
    free(r); free(m);
    return S(e, error);
}

#define ARGS6 jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5
F(jstring, com_lorlebex_ph_GameBuilder_build)(JNIEnv *e, jclass c, ARGS6) { return build_module(e, a0, a2); }
F(jstring, com_sytaza_st_GameBuilder_build)(JNIEnv *e, jclass c, ARGS6) { return build_module(e, a0, a2); }
F(jstring, org_beltenex_GameBuilder_build)(JNIEnv *e, jclass c, ARGS6) { return build_module(e, a0, a5); }
F(jstring, com_sytanex_nebulos_core_tmc_TmcBuilder_build)(JNIEnv *e, jclass c, ARGS6, jstring a6) { return build_module(e, a0, a6); }
F(jstring, com_sytanex_nebulos_core_zelda2_Zelda2Builder_build)(JNIEnv *e, jclass c, ARGS6, jstring a6, jstring a7) { return build_module(e, a0, a7); }
K(jint, com_lorlebex_ph_GameBuilder_progress, build_progress)
K(jint, com_sytaza_st_GameBuilder_progress, build_progress)

/* ---- save states ---- */

/* save: writes the state file; load: the state file must be there. */
static jboolean state_file(JNIEnv *e, jstring path, jboolean save) {
    char *p = dup_utf(e, path);
    jboolean ok = JNI_FALSE;
    if (p && save) {
        mkparents(p);
        FILE *f = fopen(p, "wb");
        ok = f && fprintf(f, "%s state\n", lib_name()) > 0 && fclose(f) == 0;
    } else if (p) {
        ok = access(p, R_OK) == 0;
    }
    free(p);
    return ok;
}

#define STATE(sym) F(jboolean, sym)(JNIEnv *e, jclass c, jstring path, jboolean save) { return state_file(e, path, save); }
STATE(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeState)
STATE(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeState)
STATE(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeState)
STATE(com_sytanex_nebulos_core_smb1_Smb1Native_nativeState)
STATE(com_sytanex_nebulos_core_smw_SmwNative_nativeState)
STATE(com_sytanex_nebulos_core_supermetroid_SmNative_nativeState)
STATE(com_sytanex_nebulos_core_tmc_TmcNative_nativeState)
STATE(com_sytanex_nebulos_recomp_GbaPortNative_nativeState)
/* Other M's state of slot N is slotN.state in its state folder (OTHERM_STATE_DIR). */
F(jboolean, com_sytanex_nebulos_core_otherm_OthermNative_nativeState)(JNIEnv *e, jclass c, jint slot, jboolean load) {
    char *dir = env_value(e, "OTHERM_STATE_DIR"), path[4096];
    snprintf(path, sizeof path, "%s/slot%d.state", dir ? dir : "", slot);
    jboolean ok = dir && state_file(e, S(e, path), !load);
    free(dir);
    return ok;
}

/* Asynchronous states: a request is done (1) at once; clear or cancel makes it pending (0). */
static volatile int state_result;
#define SET_STATE(sym, value) JNIEXPORT void JNICALL Java_##sym(JNIEnv *e, jclass c) { state_result = value; }
SET_STATE(com_lorlebex_ph_PhInput_nativeSaveState, 1)
SET_STATE(com_lorlebex_ph_PhInput_nativeLoadState, 1)
SET_STATE(com_lorlebex_ph_PhInput_nativeClearStateResult, 0)
SET_STATE(com_sytaza_st_StInput_nativeSaveState, 1)
SET_STATE(com_sytaza_st_StInput_nativeLoadState, 1)
SET_STATE(com_sytaza_st_StInput_nativeClearStateResult, 0)
SET_STATE(org_beltenex_NebulosBridge_saveState, 1)
SET_STATE(org_beltenex_NebulosBridge_loadState, 1)
SET_STATE(org_beltenex_NebulosBridge_cancelState, 0)
K(jint, com_lorlebex_ph_PhInput_nativeStateResult, state_result)
K(jint, com_sytaza_st_StInput_nativeStateResult, state_result)
K(jint, org_beltenex_NebulosBridge_stateResult, state_result)

/* ---- disc and archive importers (the image is a zip) ---- */

static volatile float extract_progress = -1.0f;

F(jstring, com_sytanex_nebulos_core_otherm_OthermDisc_nativeExtract)(JNIEnv *e, jclass c, jint fd, jstring outDir) {
    char *out = dup_utf(e, outDir);
    extract_progress = 0.0f;
    const char *error = unzip_to(fd_path(fd), out);
    close(fd);
    extract_progress = error ? -1.0f : 1.0f;
    free(out);
    return S(e, error);
}
K(jfloat, com_sytanex_nebulos_core_otherm_OthermDisc_nativeExtractProgress, extract_progress)

F(jstring, com_sytanex_nebulos_core_darkchronicle_DarkChronicleActivity_nativeExtract)(JNIEnv *e, jobject thiz, jstring image, jstring data) {
    char *i = dup_utf(e, image), *d = dup_utf(e, data);
    const char *error = unzip_to(i, d);
    free(i); free(d);
    return S(e, error);
}

/* "" = the disc can be read. */
F(jstring, com_sytanex_nebulos_core_smg2_Smg2Native_nativeProbe)(JNIEnv *e, jclass c, jstring iso) {
    char *i = dup_utf(e, iso);
    jstring r = S(e, i && access(i, R_OK) == 0 ? "" : "The disc image could not be read.");
    free(i);
    return r;
}

F(jstring, com_sytanex_nebulos_core_smg2_Smg2Native_nativeImport)(JNIEnv *e, jclass c, jstring iso, jstring dest, jobject progress) {
    char *i = dup_utf(e, iso), *d = dup_utf(e, dest);
    const char *error = unzip_to(i, d);
    free(i); free(d);
    if (error) return S(e, error);
    jmethodID step = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, progress), "onProgress", "(FLjava/lang/String;)Z");
    (*e)->CallBooleanMethod(e, progress, step, 1.0f, S(e, "Done"));
    return S(e, "");
}
K(jstring, com_sytanex_nebulos_core_smg2_Smg2Native_nativeLoadDriver, S(e, ""))

K(jint, dev_nebula_galaxy_Importer_storeVersion, 1)

/* A Wii disc starts with its six-character game id, then the disc number and revision; the
 * answer is the JSON the core reads (gameId, supported = revision 0, message). */
F(jstring, dev_nebula_galaxy_Importer_identify)(JNIEnv *e, jclass c, jint fd) {
    char id[8] = {0}, json[128];
    if (pread(fd, id, 8, 0) != 8) return NULL;
    for (int i = 0; i < 6; i++) if (!(id[i] >= 'A' && id[i] <= 'Z') && !(id[i] >= '0' && id[i] <= '9')) return NULL;
    int revision = (unsigned char) id[7];
    id[6] = 0;
    if (revision == 0) snprintf(json, sizeof json, "{\"gameId\":\"%s\",\"supported\":true}", id);
    else snprintf(json, sizeof json, "{\"gameId\":\"%s\",\"supported\":false,\"message\":\"This is revision %d.\"}", id, revision);
    return S(e, json);
}

F(jstring, dev_nebula_galaxy_Importer_build)(JNIEnv *e, jclass c, jint fd, jstring out, jobject progress) {
    char *o = dup_utf(e, out);
    int rc = o ? copy_file(fd_path(fd), o) : -1;
    free(o);
    if (rc) return S(e, "The game pak could not be written.");
    jmethodID step = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, progress), "update", "(JJ)Z");
    (*e)->CallBooleanMethod(e, progress, step, (jlong) 1, (jlong) 1);
    return NULL;
}

K(jboolean, com_sytanex_nebulos_core_longshot_LongshotNative_prepare, JNI_TRUE)

/* ---- the Switch recompilations' import (romfs built in place, game data under files/v<version>) ---- */

static volatile int game_version = 100;

static jstring version_dir(JNIEnv *e, const char *sub) {
    char *files = files_dir(e), buf[4096];
    snprintf(buf, sizeof buf, "%s/v%d%s", files, game_version, sub);
    free(files);
    mkdirs(buf);
    return S(e, buf);
}

/* Builds <files>/v<version><image> from the listed files, each opened by the activity's
 * openRomfsFile(index) up-call (-1 = it could not be opened). */
static jstring build_romfs(JNIEnv *e, jobject thiz, jobjectArray paths, const char *image) {
    jmethodID open_file = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, thiz), "openRomfsFile", "(I)I");
    char *files = files_dir(e), out_path[4096], buf[65536];
    snprintf(out_path, sizeof out_path, "%s/v%d%s", files, game_version, image);
    free(files);
    mkparents(out_path);
    FILE *out = fopen(out_path, "wb");
    if (!out) return S(e, "cannot write the romfs image");
    int count = (*e)->GetArrayLength(e, paths);
    for (int i = 0; i < count; i++) {
        int fd = (*e)->CallIntMethod(e, thiz, open_file, i);
        if (fd < 0) { fclose(out); return S(e, "cannot open a romfs file"); }
        ssize_t n;
        while ((n = read(fd, buf, sizeof buf)) > 0) fwrite(buf, 1, n, out);
        close(fd);
    }
    return S(e, fclose(out) ? "cannot write the romfs image" : NULL);
}

#define RECOMP(cls) \
    F(jstring, cls##_nativeBuildRomfs)(JNIEnv *e, jobject thiz, jobjectArray paths, jlongArray sizes) { \
        return build_romfs(e, thiz, paths, "/game/romfs.bin"); } \
    K(jstring, cls##_nativeBuildRomfsDir, NULL) \
    K(jstring, cls##_nativeImageLoose, NULL) \
    K(jstring, cls##_nativeSaveDir, version_dir(e, "/save/")) \
    F(jint, cls##_nativeGameVersion)(JNIEnv *e, jclass c, jbyteArray header) { \
        return header && (*e)->GetArrayLength(e, header) > 0 ? game_version : 0; } \
    F(jstring, cls##_nativeImportBegin)(JNIEnv *e, jclass c, jstring name, jint version) { \
        game_version = version; return version_dir(e, "/game"); }
RECOMP(com_priritia_PririTiaActivity)
RECOMP(com_valmelin_ValmeLinActivity)
RECOMP(com_velrolor_VelroLorActivity)
F(jstring, com_velrolor_VelroLorActivity_nativeBuildDlc)(JNIEnv *e, jobject thiz, jobjectArray paths, jlongArray sizes) {
    return build_romfs(e, thiz, paths, "/dlc/romfs.bin");
}

/* ---- engines that call back when they start ---- */

F(void, com_sytanex_nebulos_core_nsmbu_NsmbuActivity_nativeStart)(JNIEnv *e, jobject thiz, jstring libDir, jstring root) {
    (*e)->CallVoidMethod(e, thiz, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, thiz), "gameStarted", "(I)V"), 0);
}

/* The game runs once it has both its data and a surface, and says so with onEvent(0). */
static volatile int sotc_data, sotc_surface;
static void sotc_maybe_run(JNIEnv *e, jclass c) {
    if (sotc_data && sotc_surface)
        (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "onEvent", "(ILjava/lang/String;)V"), 0, S(e, "running"));
}
F(void, com_sytanex_nebulos_core_sotc_SotcNative_nativeDataReady)(JNIEnv *e, jclass c, jboolean ok) { sotc_data = ok; sotc_maybe_run(e, c); }
F(void, com_sytanex_nebulos_core_sotc_SotcNative_nativeSurfaceCreated)(JNIEnv *e, jclass c, jobject surface) { sotc_surface = surface != NULL; sotc_maybe_run(e, c); }

/* ---- input, pause and settings: taken and dropped; plain queries ---- */
V(com_lorlebex_ph_PhInput_nativeRequestResume)
V(com_lorlebex_ph_PhInput_nativeResetAchievements)
V(com_lorlebex_ph_PhInput_nativeSecondLog)
V(com_lorlebex_ph_PhInput_nativeSecondTouch)
V(com_lorlebex_ph_PhInput_nativeSetButtons)
V(com_lorlebex_ph_PhInput_nativeSetCompute)
V(com_lorlebex_ph_PhInput_nativeSetFps)
V(com_lorlebex_ph_PhInput_nativeSetFpsCorner)
V(com_lorlebex_ph_PhInput_nativeSetHdText)
V(com_lorlebex_ph_PhInput_nativeSetLid)
V(com_lorlebex_ph_PhInput_nativeSetMap)
V(com_lorlebex_ph_PhInput_nativeSetMenuPause)
V(com_lorlebex_ph_PhInput_nativeSetMic)
V(com_lorlebex_ph_PhInput_nativeSetMicSample)
V(com_lorlebex_ph_PhInput_nativeSetSecondShows)
V(com_lorlebex_ph_PhInput_nativeSetSecondWindow)
V(com_lorlebex_ph_PhInput_nativeSetSmooth)
V(com_lorlebex_ph_PhInput_nativeSetStick)
V(com_lorlebex_ph_PhInput_nativeSetStickMode)
V(com_lorlebex_ph_PhInput_nativeSetStretch)
V(com_lorlebex_ph_PhInput_nativeSetTextures)
V(com_lorlebex_ph_PhInput_nativeSetUnpaced)
V(com_lorlebex_ph_PhInput_nativeSetVideo)
V(com_lorlebex_ph_PhInput_nativeSetWide)
V(com_lorlebex_ph_PhInput_nativeShowScreen)
V(com_priritia_PririTiaActivity_nativeDeviceStats)
V(com_priritia_PririTiaActivity_nativeDriverPicked)
V(com_priritia_PririTiaActivity_nativeImportDetail)
V(com_priritia_PririTiaActivity_nativeImportDone)
V(com_priritia_PririTiaActivity_nativeImportLooking)
V(com_priritia_PririTiaActivity_nativeImportProgress)
V(com_priritia_PririTiaActivity_nativeLogFolderPicked)
V(com_priritia_PririTiaActivity_nativeLsfgImported)
V(com_priritia_PririTiaActivity_nativeModImportDone)
V(com_priritia_PririTiaActivity_nativeSaveDone)
V(com_synelio_icopc_IcoActivity_nativeDisplayRate)
V(com_synelio_icopc_IcoActivity_nativePickDone)
V(com_synelio_icopc_IcoActivity_nativePickNote)
V(com_synelio_icopc_IcoActivity_nativeResumed)
V(com_synelio_icopc_IcoActivity_nativeScreen)
V(com_synelio_icopc_IcoActivity_nativeScreenRecording)
V(com_synelio_icopc_IcoActivity_nativeThermalStatus)
V(com_synelio_icopc_IcoActivity_nativeTrimMemory)
V(com_sytanex_nebulos_core_corruption_CorruptionPad_nativeAxis)
V(com_sytanex_nebulos_core_corruption_CorruptionPad_nativeButton)
V(com_sytanex_nebulos_core_corruption_CorruptionPad_nativeReleaseAll)
V(com_sytanex_nebulos_core_corruption_CorruptionPad_nativeStart)
V(com_sytanex_nebulos_core_darkcloud_DarkCloudActivity_nativeCancelFirstRun)
V(com_sytanex_nebulos_core_echoes_EchoesPad_nativeAxis)
V(com_sytanex_nebulos_core_echoes_EchoesPad_nativeButton)
V(com_sytanex_nebulos_core_echoes_EchoesPad_nativeReleaseAll)
V(com_sytanex_nebulos_core_echoes_EchoesPad_nativeStart)
V(com_sytanex_nebulos_core_galaxy_GalaxyPad_nativeAxis)
V(com_sytanex_nebulos_core_galaxy_GalaxyPad_nativeButton)
V(com_sytanex_nebulos_core_galaxy_GalaxyPad_nativeReleaseAll)
V(com_sytanex_nebulos_core_galaxy_GalaxyPad_nativeStart)
V(com_sytanex_nebulos_core_jak_JakNative_nativeAxis)
V(com_sytanex_nebulos_core_jak_JakNative_nativeButton)
V(com_sytanex_nebulos_core_jak_JakNative_nativeReleaseAll)
V(com_sytanex_nebulos_core_jak_JakNative_nativeSetPaused)
V(com_sytanex_nebulos_core_longshot_LongshotPad_nativeAxis)
V(com_sytanex_nebulos_core_longshot_LongshotPad_nativeButton)
V(com_sytanex_nebulos_core_longshot_LongshotPad_nativeReleaseAll)
V(com_sytanex_nebulos_core_longshot_LongshotPad_nativeStart)
V(com_sytanex_nebulos_core_nsmbu_NsmbuActivity_nativePad)
V(com_sytanex_nebulos_core_nsmbu_NsmbuActivity_nativePause)
V(com_sytanex_nebulos_core_nsmbu_NsmbuActivity_nativeStop)
V(com_sytanex_nebulos_core_nsmbu_NsmbuActivity_nativeSurface)
V(com_sytanex_nebulos_core_otherm_OthermNative_nativeHostPause)
V(com_sytanex_nebulos_core_otherm_OthermSurface_nativeSetSurfaceReady)
V(com_sytanex_nebulos_core_sm64_Sm64Pad_nativeAxis)
V(com_sytanex_nebulos_core_sm64_Sm64Pad_nativeButton)
V(com_sytanex_nebulos_core_sm64_Sm64Pad_nativeReleaseAll)
V(com_sytanex_nebulos_core_sm64_Sm64Pad_nativeStart)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeAxis)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeButton)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeReleaseAll)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeSetFolder)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeSetPaused)
V(com_sytanex_nebulos_core_smb1_Smb1Native_nativeStart)
V(com_sytanex_nebulos_core_smg2_Smg2Pad_nativeAxis)
V(com_sytanex_nebulos_core_smg2_Smg2Pad_nativeButton)
V(com_sytanex_nebulos_core_smg2_Smg2Pad_nativeReleaseAll)
V(com_sytanex_nebulos_core_smg2_Smg2Pad_nativeStart)
V(com_sytanex_nebulos_core_smw_SmwNative_nativeAxis)
V(com_sytanex_nebulos_core_smw_SmwNative_nativeButton)
V(com_sytanex_nebulos_core_smw_SmwNative_nativeReleaseAll)
V(com_sytanex_nebulos_core_smw_SmwNative_nativeSetPaused)
V(com_sytanex_nebulos_core_smw_SmwNative_nativeStart)
V(com_sytanex_nebulos_core_sotc_SotcNative_nativeAxis)
V(com_sytanex_nebulos_core_sotc_SotcNative_nativeButton)
V(com_sytanex_nebulos_core_sotc_SotcNative_nativeReleaseAll)
V(com_sytanex_nebulos_core_sotc_SotcNative_nativeSetPaused)
V(com_sytanex_nebulos_core_sotc_SotcNative_nativeSurfaceDestroyed)
V(com_sytanex_nebulos_core_supermetroid_SmNative_nativeAxis)
V(com_sytanex_nebulos_core_supermetroid_SmNative_nativeButton)
V(com_sytanex_nebulos_core_supermetroid_SmNative_nativeReleaseAll)
V(com_sytanex_nebulos_core_supermetroid_SmNative_nativeSetPaused)
V(com_sytanex_nebulos_core_supermetroid_SmNative_nativeStart)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeAxis)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeButton)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeQuit)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeReleaseAll)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeSetPaused)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeSetView)
V(com_sytanex_nebulos_core_tmc_TmcNative_nativeStart)
V(com_sytanex_nebulos_core_tphd_TphdPad_nativeAxis)
V(com_sytanex_nebulos_core_tphd_TphdPad_nativeButton)
V(com_sytanex_nebulos_core_tphd_TphdPad_nativeReleaseAll)
V(com_sytanex_nebulos_core_tphd_TphdPad_nativeStart)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeAxis)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeButton)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeReleaseAll)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeSetFolder)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeSetPaused)
V(com_sytanex_nebulos_core_zelda1_Zelda1Native_nativeStart)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeAxis)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeButton)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativePad2)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeReleaseAll)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeSetFolder)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeSetPaused)
V(com_sytanex_nebulos_core_zelda2_Zelda2Native_nativeStart)
V(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeAxis)
V(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeButton)
V(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeReleaseAll)
V(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeSetPaused)
V(com_sytanex_nebulos_core_zelda3_Zelda3Native_nativeStart)
V(com_sytanex_nebulos_recomp_GbaPortNative_nativeSetPaused)
V(com_sytaza_st_StInput_nativeRequestResume)
V(com_sytaza_st_StInput_nativeSecondLog)
V(com_sytaza_st_StInput_nativeSecondTouch)
V(com_sytaza_st_StInput_nativeSetButtons)
V(com_sytaza_st_StInput_nativeSetCompute)
V(com_sytaza_st_StInput_nativeSetFps)
V(com_sytaza_st_StInput_nativeSetFpsCorner)
V(com_sytaza_st_StInput_nativeSetHdText)
V(com_sytaza_st_StInput_nativeSetLid)
V(com_sytaza_st_StInput_nativeSetMap)
V(com_sytaza_st_StInput_nativeSetMenuPause)
V(com_sytaza_st_StInput_nativeSetMic)
V(com_sytaza_st_StInput_nativeSetMicSample)
V(com_sytaza_st_StInput_nativeSetSecondShows)
V(com_sytaza_st_StInput_nativeSetSecondWindow)
V(com_sytaza_st_StInput_nativeSetSmooth)
V(com_sytaza_st_StInput_nativeSetStick)
V(com_sytaza_st_StInput_nativeSetStickMode)
V(com_sytaza_st_StInput_nativeSetStretch)
V(com_sytaza_st_StInput_nativeSetTextures)
V(com_sytaza_st_StInput_nativeSetUnpaced)
V(com_sytaza_st_StInput_nativeSetVideo)
V(com_sytaza_st_StInput_nativeSetWide)
V(com_sytaza_st_StInput_nativeShowScreen)
V(com_valmelin_ValmeLinActivity_nativeDeviceStats)
V(com_valmelin_ValmeLinActivity_nativeDriverPicked)
V(com_valmelin_ValmeLinActivity_nativeImportDetail)
V(com_valmelin_ValmeLinActivity_nativeImportDone)
V(com_valmelin_ValmeLinActivity_nativeImportLooking)
V(com_valmelin_ValmeLinActivity_nativeImportProgress)
V(com_valmelin_ValmeLinActivity_nativeLogFolderPicked)
V(com_valmelin_ValmeLinActivity_nativeLsfgImported)
V(com_valmelin_ValmeLinActivity_nativeModImportDone)
V(com_valmelin_ValmeLinActivity_nativeSaveDone)
V(com_velrolor_VelroLorActivity_nativeDeviceStats)
V(com_velrolor_VelroLorActivity_nativeDlcDone)
V(com_velrolor_VelroLorActivity_nativeDriverPicked)
V(com_velrolor_VelroLorActivity_nativeImportDetail)
V(com_velrolor_VelroLorActivity_nativeImportDone)
V(com_velrolor_VelroLorActivity_nativeImportLooking)
V(com_velrolor_VelroLorActivity_nativeImportProgress)
V(com_velrolor_VelroLorActivity_nativeImportSearched)
V(com_velrolor_VelroLorActivity_nativeLsfgImported)
V(com_velrolor_VelroLorActivity_nativeMemoryPressure)
V(com_velrolor_VelroLorActivity_nativeModImportDone)
V(com_velrolor_VelroLorActivity_nativeSaveDone)
V(dev_nebula_galaxy_GameActivity_nativeArrangingDone)
V(dev_nebula_galaxy_GameActivity_nativeCopySaved)
V(dev_nebula_galaxy_GameActivity_nativeFilesPicked)
V(dev_nebula_galaxy_GameActivity_nativeInputDevices)
V(dev_nebula_galaxy_GameActivity_nativePadSensor)
V(dev_nebula_galaxy_GameActivity_nativePadSensorDevice)
V(dev_nebula_galaxy_GameActivity_nativePadSensorRemoved)
V(dev_nebula_galaxy_GameActivity_nativePanelRate)
V(dev_nebula_galaxy_GameActivity_nativePhoneMotion)
V(dev_nebula_galaxy_GameActivity_nativePointer)
V(dev_nebula_galaxy_GameActivity_nativeSetVisible)
V(dev_nebula_galaxy_GameActivity_nativeSurfaceReturned)
V(dev_nebula_galaxy_GameActivity_nativeSurfaceWithdrawn)
V(dev_nebula_galaxy_GameActivity_nativeTouchControls)
V(dev_nebula_galaxy_GameActivity_nativeTouchSettings)
V(dev_nebula_galaxy_GameActivity_nativeTouchSlop)
V(dev_nebula_galaxy_WiimoteUsb_nativeArrived)
V(dev_nebula_galaxy_WiimoteUsb_nativeGone)
V(dev_nebula_galaxy_WiimoteUsb_nativeInit)
V(dev_nebula_galaxy_WiimoteUsb_nativeReport)
V(org_beltenex_NebulosBridge_configure)
V(org_beltenex_NebulosBridge_quit)
V(org_beltenex_NebulosBridge_setMenuOpen)
V(org_dorvibex_port_MetroidPrime2Activity_nativeDrawInsets)
V(org_dorvibex_port_MetroidPrime2Activity_nativeMemoryWarning)
V(org_dorvibex_port_MetroidPrime2Activity_nativeTexturePackReady)
V(org_dorvibex_port_MetroidPrime2Activity_nativeTexturePackStatus)
K(jstring, com_lorlebex_ph_PhInput_nativeAchievementsData, S(e, ""))
K(jboolean, com_lorlebex_ph_PhInput_nativeComputeFailed, JNI_FALSE)
K(jboolean, com_lorlebex_ph_PhInput_nativeGpuFailed, JNI_FALSE)
K(jboolean, com_lorlebex_ph_PhInput_nativeMapHidden, JNI_FALSE)
K(jboolean, com_lorlebex_ph_PhInput_nativeResumeDone, JNI_TRUE)
K(jfloat, com_lorlebex_ph_PhInput_nativeGameFps, 60.0f)
K(jint, com_lorlebex_ph_PhInput_nativeMapOffset, 0)
K(jboolean, com_priritia_PririTiaActivity_nativeCheckRomfs, JNI_TRUE)
K(jboolean, com_priritia_PririTiaActivity_nativeCheckRomfsDir, JNI_TRUE)
K(jboolean, com_priritia_PririTiaActivity_nativeCheckRomfsImage, JNI_TRUE)
K(jboolean, com_sytaza_st_StInput_nativeComputeFailed, JNI_FALSE)
K(jboolean, com_sytaza_st_StInput_nativeGpuFailed, JNI_FALSE)
K(jboolean, com_sytaza_st_StInput_nativeMapHidden, JNI_FALSE)
K(jboolean, com_sytaza_st_StInput_nativeResumeDone, JNI_TRUE)
K(jfloat, com_sytaza_st_StInput_nativeGameFps, 60.0f)
K(jint, com_sytaza_st_StInput_nativeMapOffset, 0)
K(jboolean, com_valmelin_ValmeLinActivity_nativeCheckRomfs, JNI_TRUE)
K(jboolean, com_valmelin_ValmeLinActivity_nativeCheckRomfsDir, JNI_TRUE)
K(jboolean, com_valmelin_ValmeLinActivity_nativeCheckRomfsImage, JNI_TRUE)
K(jboolean, com_velrolor_VelroLorActivity_nativeCheckRomfs, JNI_TRUE)
K(jboolean, com_velrolor_VelroLorActivity_nativeCheckRomfsImage, JNI_TRUE)
K(jboolean, dev_nebula_galaxy_GameActivity_nativeMenuContext, JNI_FALSE)
K(jboolean, dev_nebula_galaxy_GameActivity_nativeTitleScreen, JNI_FALSE)
K(jboolean, dev_nebula_galaxy_GameActivity_nativeTouchTargetAt, JNI_FALSE)
K(jbyteArray, dev_nebula_galaxy_GameActivity_nativeSaveCopyFile, NULL)
K(jfloat, dev_nebula_galaxy_GameActivity_nativeCornerButtonsFoot, 0.0f)
K(jfloat, dev_nebula_galaxy_GameActivity_nativeWantedFrameRate, 60.0f)
K(jint, dev_nebula_galaxy_GameActivity_nativeInputMode, 0)
K(jint, dev_nebula_galaxy_GameActivity_nativeTouchWanted, 0)
