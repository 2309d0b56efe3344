#!/bin/sh
# Release install script served by the maker API stand-in: records that it ran.
date > "$(dirname "$0")/installed"
