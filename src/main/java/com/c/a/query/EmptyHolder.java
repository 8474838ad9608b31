package com.c.a.query;

class EmptyHolder {
}
