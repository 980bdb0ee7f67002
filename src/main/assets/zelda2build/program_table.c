/* program table of the zelda2 build: empty */
