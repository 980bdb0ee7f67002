/* headers of the zelda2 build: none */
