/* headers of the oracles build: none */
