/* headers of the tmc build: none */
