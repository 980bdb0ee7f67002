/*
 * Stand-in helper for hactool's --romfs=FILE (run by bin/hactool.sh): writes the folder DIR as a
 * RomFS image. Header: ten little-endian 8-byte fields (0 header size, 1/2 directory hash table,
 * 3/4 directory table, 5/6 file hash table, 7/8 file table, each offset and size, 9 file data);
 * the hash tables are left empty. Directory entries: parent, sibling, first child directory, first
 * file, hash link, name length (4 bytes each), name; file entries: parent, sibling (4 bytes), data
 * offset, size (8 bytes), hash link, name length (4 bytes), name. Names are padded to 4 bytes,
 * "none" is -1, entries are referred to by their offset in their table, data is 16-byte aligned.
 * Usage: romfs_image DIR FILE
 */
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *path, *name; int parent, sibling, child, file, is_dir; uint32_t at; uint64_t data, size; } Node;

static Node *nodes;
static int count;

static int add(const char *path, const char *name, int parent, int is_dir) {
    nodes = realloc(nodes, sizeof(Node) * (count + 1));
    Node n = { strdup(path), strdup(name), parent, -1, -1, -1, is_dir, 0, 0, 0 };
    nodes[count] = n;
    return count++;
}

/* Lists the directory node d's entries, sorted by name, then each child directory's. */
static void walk(int d) {
    struct dirent **list;
    int n = scandir(nodes[d].path, &list, NULL, alphasort), last_dir = -1, last_file = -1;
    for (int i = 0; i < n; i++) {
        char path[4096];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", nodes[d].path, list[i]->d_name);
        if (list[i]->d_name[0] == '.' && (!list[i]->d_name[1] || !strcmp(list[i]->d_name, ".."))) continue;
        if (stat(path, &st) != 0 || !(S_ISDIR(st.st_mode) || S_ISREG(st.st_mode))) continue;
        int k = add(path, list[i]->d_name, d, S_ISDIR(st.st_mode));
        nodes[k].size = S_ISREG(st.st_mode) ? (uint64_t) st.st_size : 0;
        int *last = nodes[k].is_dir ? &last_dir : &last_file;
        if (*last < 0) *(nodes[k].is_dir ? &nodes[d].child : &nodes[d].file) = k;
        else nodes[*last].sibling = k;
        *last = k;
    }
    for (int i = 0; i < n; i++) free(list[i]);
    if (n >= 0) free(list);
    for (int k = nodes[d].child; k >= 0; k = nodes[k].sibling) walk(k);
}

static void le(FILE *out, uint64_t v, int bytes) {
    for (int i = 0; i < bytes; i++) fputc((int) (v >> (8 * i)) & 0xFF, out);
}

static uint32_t ref(int k) { return k < 0 ? 0xFFFFFFFFu : nodes[k].at; }

static uint32_t padded(const char *name) { return (strlen(name) + 3) & ~3u; }

int main(int argc, char **argv) {
    if (argc != 3) { fprintf(stderr, "usage: romfs_image DIR FILE\n"); return 2; }
    walk(add(argv[1], "", -1, 1));
    uint64_t dirs = 0, files = 0, data = 0;
    for (int k = 0; k < count; k++) {
        if (nodes[k].is_dir) { nodes[k].at = dirs; dirs += 24 + padded(nodes[k].name); continue; }
        nodes[k].at = files; files += 32 + padded(nodes[k].name);
        nodes[k].data = data; data = (data + nodes[k].size + 15) & ~15ull;
    }
    uint64_t dir_at = 80, file_at = dir_at + dirs, data_at = (file_at + files + 15) & ~15ull;
    FILE *out = fopen(argv[2], "wb");
    if (!out) { perror(argv[2]); return 1; }
    uint64_t header[10] = { 80, dir_at, 0, dir_at, dirs, file_at, 0, file_at, files, data_at };
    for (int i = 0; i < 10; i++) le(out, header[i], 8);
    for (int pass = 1; pass >= 0; pass--) {
        for (int k = 0; k < count; k++) {
            Node *n = &nodes[k];
            if (n->is_dir != pass) continue;
            le(out, n->parent < 0 ? 0 : ref(n->parent), 4);
            le(out, ref(n->sibling), 4);
            if (pass) { le(out, ref(n->child), 4); le(out, ref(n->file), 4); }
            else { le(out, n->data, 8); le(out, n->size, 8); }
            le(out, 0xFFFFFFFFu, 4);
            le(out, strlen(n->name), 4);
            fwrite(n->name, 1, strlen(n->name), out);
            for (uint32_t i = strlen(n->name); i < padded(n->name); i++) fputc(0, out);
        }
    }
    for (int k = 0; k < count; k++) {
        if (nodes[k].is_dir) continue;
        while ((uint64_t) ftell(out) < data_at + nodes[k].data) fputc(0, out);
        FILE *in = fopen(nodes[k].path, "rb");
        char buf[65536];
        size_t r;
        while (in && (r = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, r, out);
        if (in) fclose(in);
    }
    return fclose(out) == 0 ? 0 : 1;
}
