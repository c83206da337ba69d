-- The message queue that select.sql, sentok.sql, error.sql and sentback.sql work on
CREATE TABLE IF NOT EXISTS queue (
	ID serial PRIMARY KEY,
	PHONE varchar(30) NOT NULL,
	MSG text NOT NULL,
	SCRIPT varchar(50),
	PARAM text,
	STATUS integer NOT NULL DEFAULT 0
);
