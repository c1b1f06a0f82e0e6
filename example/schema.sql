CREATE TABLE customer (
    id INTEGER PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    birth_date DATE,
    created TIMESTAMP,
    referrer_id INTEGER REFERENCES customer (id)
);

CREATE TABLE orders (
    id INTEGER PRIMARY KEY,
    customer_id INTEGER NOT NULL REFERENCES customer (id),
    amount DECIMAL(10, 2),
    ordered TIMESTAMP
);
