-- A DT declaration with two transport means in box 18
insert into Instance (id, type) values (707090001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate, DATransportCode, DATransportNationalityCode, DATransportNationalityAlpha2, transportMeansQuantity) values (707090001, 'BOX-18', '2001-01-01', '30', '112', 'BY', 2);
insert into DTDATransportMeans (id, declaration, sortIndex, transportKindCodeCode, transportRecordTransportIdentifier, transportRecordVin, transportMeansNationalityCode, transportMeansNationalityAlpha2) values (707090021, 707090001, 1, '30', 'AB1234-7', 'VIN001', '112', 'BY');
insert into DTDATransportMeans (id, declaration, sortIndex, transportKindCodeCode, transportRecordTransportIdentifier, transportMeansNationalityCode, transportMeansNationalityAlpha2) values (707090022, 707090001, 2, '31', 'TR55', '643', 'RU');
