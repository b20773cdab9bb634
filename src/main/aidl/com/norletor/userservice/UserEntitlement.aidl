package com.norletor.userservice;

parcelable UserEntitlement;
