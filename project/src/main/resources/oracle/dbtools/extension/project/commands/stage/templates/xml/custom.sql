-- liquibase formatted sql
-- changeset <name>:<id> stripComments:false logicalFilePath:<logical>
-- <source>: write the custom change below

