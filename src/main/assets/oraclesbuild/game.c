/* game code of the oracles build: empty */
